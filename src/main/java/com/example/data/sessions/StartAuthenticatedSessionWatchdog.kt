package com.example.data.sessions

/**
 * Exécute la boucle de surveillance de la session authentifiée.
 */
suspend fun AvelyqSessionsRepository.startAuthenticatedSessionWatchdog() {
    // Suspends until runSessionWatchdog returns and adds no logic of its own.
    runSessionWatchdog()
}
