package com.cydevia.lagucoldplay;

/**
 * A request made to the cache service while it was not yet bound.
 */
class CacheRequest {
}
