package com.meldavan.container.bean

/** The body of a successful register reply. */
data class RegisterSuccess(val token: String = "", val tokenChat: String = "")

/** The body of a failed register or login reply. */
data class RegisterFailed(val message: String = "")

/** The server's version: update_method 2 offers the page bundle at [url]; chat_api and img_api are the chat hosts. */
data class Versions(
    val update_method: Int = 0,
    val version_num: Int = 0,
    val url: String = "",
    val chat_api: String = "",
    val img_api: String = ""
)
