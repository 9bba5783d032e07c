/*
 * Holds a fixed catalogue of User-Agent presets for IPTV players, browsers, smart TVs and
 * command-line tools, and finds one by id or by its exact header string. Both lookups scan the
 * single ordered list below and return the first match or null.
 */
package com.elredex.core.model

object UserAgentPresets {
    // IPTV players.
    val VLC = UserAgentPreset("vlc", "VLC", "VLC/3.0.21 LibVLC/3.0.21")
    val KODI = UserAgentPreset("kodi", "Kodi", "Kodi/21.2 (Linux; Android 14) Android/14 Version/21.2")
    val TIVIMATE = UserAgentPreset("tivimate", "TiviMate", "TiviMate/5.1.6 (Android 14)")
    val IPTV_SMARTERS = UserAgentPreset("iptv_smarters", "IPTV Smarters", "IPTVSmartersPro")
    val PERFECT_PLAYER = UserAgentPreset("perfect_player", "Perfect Player", "Perfect Player")
    val MX_PLAYER = UserAgentPreset("mx_player", "MX Player", "MX.Android/1.78.5")
    val EXOPLAYER = UserAgentPreset("exoplayer", "ExoPlayer (Android)", "ExoPlayerLib/1.5.1 (Linux;Android 14)")
    val APPLE_CORE_MEDIA = UserAgentPreset("apple_core_media", "AppleCoreMedia (iOS)", "AppleCoreMedia/1.0.0.22A3354 (iPhone; U; CPU OS 18_0 like Mac OS X; en_us)")
    // Common browsers.
    val SAFARI_MAC = UserAgentPreset("safari_mac", "Safari (macOS)", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15")
    val CHROME_WINDOWS = UserAgentPreset("chrome_windows", "Chrome (Windows)", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
    val CHROME_ANDROID = UserAgentPreset("chrome_android", "Chrome (Android)", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
    val FIREFOX_WINDOWS = UserAgentPreset("firefox_windows", "Firefox (Windows)", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:133.0) Gecko/20100101 Firefox/133.0")
    // Smart TV browsers.
    val SAMSUNG_TIZEN = UserAgentPreset("samsung_tizen", "Samsung TV (Tizen)", "Mozilla/5.0 (SMART-TV; Linux; Tizen 7.0) AppleWebKit/537.36 (KHTML, like Gecko) 94.0.4606.31/7.0 TV Safari/537.36")
    val LG_WEBOS = UserAgentPreset("lg_webos", "LG TV (webOS)", "Mozilla/5.0 (Web0S; Linux/SmartTV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Safari/537.36 WebAppManager")
    // Generic / tooling.
    val LAVF = UserAgentPreset("lavf", "FFmpeg (Lavf)", "Lavf/60.16.100")
    val WGET = UserAgentPreset("wget", "Wget", "Wget/1.21.4")
    val CURL = UserAgentPreset("curl", "curl", "curl/8.5.0")

    /**
     * Both lookups search only this list, in this order, so a preset declared above but not added
     * here is never found, and if two presets ever shared a value the earlier one would win.
     */
    val all: List<UserAgentPreset> = listOf(
        VLC,
        KODI,
        TIVIMATE,
        IPTV_SMARTERS,
        PERFECT_PLAYER,
        MX_PLAYER,
        EXOPLAYER,
        APPLE_CORE_MEDIA,
        SAFARI_MAC,
        CHROME_WINDOWS,
        CHROME_ANDROID,
        FIREFOX_WINDOWS,
        SAMSUNG_TIZEN,
        LG_WEBOS,
        LAVF,
        WGET,
        CURL,
    )

    /**
     * Comparison is exact and case-sensitive: an id that differs from a stored one only in case,
     * or has extra spaces, yields null.
     */
    fun byId(id: String): UserAgentPreset? = all.firstOrNull { it.id == id }

    /**
     * The whole header must match character for character, so a string with another version number
     * finds no preset; UserAgents.summary then falls back to showing its first 24 characters.
     */
    fun byUserAgent(userAgent: String): UserAgentPreset? = all.firstOrNull { it.userAgent == userAgent }
}
