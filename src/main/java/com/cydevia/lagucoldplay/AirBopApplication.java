package com.cydevia.lagucoldplay;

import android.app.Application;

/**
 * Base application class of AndromoApplication.
 */
public class AirBopApplication extends Application {
}
