/*
 * Stand-in for the on-device Gemini model, a device service that cannot be had here. It says the
 * device is supported and the model available, and answers a prompt in the prompt's own two-line
 * format from the prompt's text: the query is its last line, catalog lines are "id: name". It
 * picks the entry whose name words occur most in the query (NONE when none does) and gives as
 * keywords that name's words the query lacks.
 */
package ondevice.gemini

object OnDeviceGemini {
    private val CATALOG_LINE = Regex("^(\\S+): (.+)$")
    private val WORD = Regex("[a-z0-9]+")

    val isSupported: Boolean = true

    suspend fun checkAvailability(): Boolean = true

    suspend fun generate(prompt: String): String {
        val lines = prompt.lines()
        val queryWords = words(lines.last())
        var bestId = "NONE"
        var bestWords = emptySet<String>()
        var bestCount = 0
        for (line in lines.dropLast(1)) {
            val match = CATALOG_LINE.matchEntire(line.trim()) ?: continue
            val nameWords = words(match.groupValues[2])
            val count = nameWords.count { it in queryWords }
            if (count > bestCount) {
                bestId = match.groupValues[1]
                bestWords = nameWords
                bestCount = count
            }
        }
        return "IAB=$bestId\nKEYWORDS=" + bestWords.filter { it !in queryWords }.joinToString(",")
    }

    private fun words(text: String): Set<String> = WORD.findAll(text.lowercase()).map { it.value }.toSet()
}
