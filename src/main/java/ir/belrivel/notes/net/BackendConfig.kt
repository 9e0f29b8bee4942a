package ir.belrivel.notes.net

import ir.belrivel.notes.BuildConfig

/** Where the backend is: the build's BASE_URL setting. */
object BackendConfig {
    // API paths start with "/", so a trailing slash of the setting is dropped.
    val BASE_URL: String = BuildConfig.BASE_URL.trimEnd('/')
}
