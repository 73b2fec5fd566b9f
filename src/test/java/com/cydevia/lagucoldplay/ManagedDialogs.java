package com.cydevia.lagucoldplay;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ShadowActivity prepares a managed dialog only when it is created, and neither
 * dismisses it on removeDialog nor saves it with the activity's state. This shadow lets the
 * platform's Activity manage its dialogs, as a phone does: onPrepareDialog on each showDialog,
 * and the dialogs saved and brought back when the activity is recreated. robolectric.properties
 * names it for every test (a shadow given to one test class alone clashes with the activities of
 * the sandbox that the other test classes share).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Platform.class, activity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
