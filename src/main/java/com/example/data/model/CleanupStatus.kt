/*
 * Lists the cleanup progress steps shown to the user, each with a French label and a terminal
 * flag.
 */
package com.example.data.model

enum class CleanupStatus(
    val label: String,
    val isTerminal: Boolean
) {
    QUEUED("Nettoyage en file d'attente", false),
    RUNNING("Nettoyage MDM en cours sur l'appareil", false),
    VERIFYING("Vérification de l'effacement par le serveur", false),
    CHECKING_DEVICE("Contrôle du statut serveur du terminal", false),
    FAILED("Échec du nettoyage MDM", true),
    /**
     * LOCKED_FAIL_CLOSED is not marked terminal, unlike FAILED and COMPLETED.
     */
    LOCKED_FAIL_CLOSED("Appareil verrouillé par politique de sécurité", false),
    COMPLETED("Nettoyage et statut terminal READY confirmés par le serveur", true)
}
