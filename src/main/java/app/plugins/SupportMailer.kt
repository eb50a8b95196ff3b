/*
 * Builds support mailto links with the subject and body URL-encoded as UTF-8.
 */
package app.plugins

/** Builds `mailto:` links for support e-mails. */
object SupportMailer {
    fun buildMailtoUri(subject: String, body: String): String =
        "mailto:support@product.example" +
            "?subject=${urlEncode(subject)}" +
            "&body=${urlEncode(body)}"

    /**
     * URLEncoder writes spaces as plus signs and literal pluses as %2B, so this swap changes only
     * spaces.
     */
    private fun urlEncode(value: String): String =
        java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
