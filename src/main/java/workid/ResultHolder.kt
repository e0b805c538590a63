package workid

// Identifies one run of a work request.
data class ResultHolder(val workSpecId: String, val generation: Int = 0)
