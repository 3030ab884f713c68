/*
 * Dialogue settings; all four fields, including both reply lists, default to null.
 */
package asia.aijh.dispatch

data class DialogueConfig(
    val enableFaq: Boolean? = null,
    val enableChitchat: Boolean? = null,
    val fallbackResponse: List<String>? = null,
    val welcomeReply: List<String>? = null
)
