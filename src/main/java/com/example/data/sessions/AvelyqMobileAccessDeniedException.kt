/*
 * A SecurityException signalling refused mobile access, with a French default message.
 */
package com.example.data.sessions

class AvelyqMobileAccessDeniedException(
    message: String = "Votre accès aux téléphones LUMARIS est actuellement désactivé. Veuillez contacter l'association."
) : SecurityException(message)
