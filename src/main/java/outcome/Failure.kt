package outcome

// A worker's failed result.
class Failure
