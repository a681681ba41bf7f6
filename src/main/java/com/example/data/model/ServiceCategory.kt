/*
 * Six fixed groupings, each bound to a French text constant read through label; declaration order
 * sets their ordinals.
 */
package com.example.data.model

// Service categories with their display labels
enum class ServiceCategory(val label: String) {
    APPLICATIONS("Applications Installées"),
    ADMINISTRATIVE("Démarches Administratives"),
    COMMUNICATION("Téléphonie & Échanges"),
    BROWSER("Navigateur Sécurisé"),
    DIGITAL_HELP("Aide & Droits Numériques"),
    EMERGENCY("Numéros d'Urgence")
}
