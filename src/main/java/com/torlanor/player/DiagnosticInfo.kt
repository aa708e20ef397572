package com.torlanor.player

/** Derniers échecs des requêtes (chemin, statut, heure), gardés en mémoire. */
object DiagnosticInfo {
    private const val LIMIT = 20
    private val failures = ArrayDeque<String>()

    @Synchronized fun failure(path: String, status: Int) {
        failures.addLast("${System.currentTimeMillis()} $status ${path.take(200)}")
        while (failures.size > LIMIT) failures.removeFirst()
    }
}
