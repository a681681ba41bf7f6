/*
 * Decides whether a dialed number may be called from this phone, and opens the system dialer or
 * SMS composer for it. checkNumber cleans the input with sanitizeNumber, then walks an ordered
 * chain of rules and returns at the first match, so earlier rules override later ones. Two flags
 * from SessionSettings switch the international and surtax rules on or off. emergencyNumbers is
 * both a public list and an input to the emergency rule. getSimStatus reads the TelephonyManager
 * looked up once at construction, and the two launch methods report success as a Boolean instead
 * of throwing.
 */
package com.example.data.telephony

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import com.example.data.model.CallCheckResult
import com.example.data.model.CallType
import com.example.data.model.SessionSettings

/**
 * TelephonyService: handles native SIM detection, call number checking,
 * allowlisting rules, and intent composition/launching.
 */
class TelephonyService(private val context: Context) {

    /**
     * Null when the system returns no telephony service or an object of another type; getSimStatus
     * checks for null before any use.
     */
    private val telephonyManager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    // List of vital emergency voice numbers
    val emergencyNumbers = listOf(
        EmergencyContact("112", "Urgences Générales (Europe)", "Accident, détresse vitale. Accessible sans SIM sous réserve de couverture réseau d'un opérateur.", true),
        EmergencyContact("15", "SAMU", "Urgence médicale lourde et régulation sanitaire.", true),
        EmergencyContact("18", "Sapeurs-Pompiers", "Incendie, accident de la route, secours d'urgence aux personnes.", true),
        EmergencyContact("17", "Police / Gendarmerie", "Secours immédiat, menace ou infraction en cours.", true),
        EmergencyContact("115", "Samu Social", "Hébergement d'urgence et aide aux personnes sans-abri.", true),
        EmergencyContact("114", "Urgence Sourds & Malentendants", "Accessible prioritairement par SMS au 114 ou via l'application Urgence 114 (non vocal).", false),
        EmergencyContact("3114", "Prévention Suicide", "Ligne d'écoute nationale professionnelle gratuite 24h/24 7j/7.", true),
        EmergencyContact("3919", "Violences Femmes Info", "Écoute, soutien et orientation anonyme (gratuit et invisible sur facture détaillée).", true),
        EmergencyContact("119", "Enfance en Danger", "Protection des mineurs maltraités ou en situation de détresse.", true)
    )

    // Public administrative service allowlist
    val institutionalServices = listOf(
        EmergencyContact("3949", "France Travail", "Actualisation mensuelle et conseiller indemnisation", true),
        EmergencyContact("3646", "Assurance Maladie (Ameli)", "Droits, carte Vitale, CSS et remboursements", true),
        EmergencyContact("3230", "CAF", "Allocations familiales, RSA, prime d'activité, APL", true)
    )

    /**
     * Get current physical SIM card state
     */
    fun getSimStatus(): SimCardStatus {
        // Without a telephony manager the status reports not ready with an unknown carrier, so
        // callers get a result in every case.
        val manager = telephonyManager ?: return SimCardStatus(false, "Module de téléphonie non disponible sur cet appareil", "Inconnu")
        
        val simState = manager.simState
        // Prefers the SIM's operator name, then the network's, then a fixed label; a blank name
        // counts as missing at each step.
        val networkOperator = manager.simOperatorName.takeIf { it.isNotBlank() } ?: manager.networkOperatorName.takeIf { it.isNotBlank() } ?: "Opérateur non détecté"

        // Only SIM_STATE_READY yields isReady true; every other branch reports not ready.
        return when (simState) {
            TelephonyManager.SIM_STATE_READY -> {
                SimCardStatus(true, "Carte SIM active et prête pour les appels", networkOperator)
            }
            TelephonyManager.SIM_STATE_ABSENT -> {
                // In this branch the carrier is a fixed label and the operator lookup above is not
                // used.
                SimCardStatus(false, "Aucune carte SIM insérée (seuls les appels d'urgence 112 sont possibles si un réseau cellulaire est capté)", "Aucun")
            }
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> {
                SimCardStatus(false, "Carte SIM verrouillée (Code PIN requis)", networkOperator)
            }
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> {
                SimCardStatus(false, "Carte SIM bloquée (Code PUK requis)", networkOperator)
            }
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> {
                SimCardStatus(false, "Carte SIM verrouillée par l'opérateur réseau", networkOperator)
            }
            else -> {
                // Any state not listed above, such as unknown or not ready, is reported as
                // initialization in progress.
                SimCardStatus(false, "Initialisation de la carte SIM en cours...", networkOperator)
            }
        }
    }

    /**
     * Sanitize phone number by removing white spaces, dots, dashes, etc.
     */
    fun sanitizeNumber(input: String): String {
        return input.trim()
            .replace(" ", "")
            .replace(".", "")
            .replace("-", "")
            .replace("/", "")
            .replace("(", "")
            .replace(")", "")
    }

    /**
     * Check call type and clear rules for phone numbers
     */
    fun checkNumber(rawNumber: String, settings: SessionSettings): CallCheckResult {
        // Every later rule sees the cleaned string, so separators in the input never affect a
        // match.
        val number = sanitizeNumber(rawNumber)
        
        // Blank means nothing was left after cleaning, for example an input made only of dashes.
        if (number.isBlank()) {
            return CallCheckResult(false, CallType.UNKNOWN, "", "Veuillez composer un numéro de téléphone.")
        }

        // 114 exclusion / SMS default
        if (number == "114") {
            // Returned before the emergency rule, so 114 goes to SMS even if the platform counts
            // it as an emergency number. Its list entry is also marked non-voice.
            return CallCheckResult(
                true,
                CallType.EMERGENCY_RELAY_SMS,
                "114",
                "Service d'urgence pour personnes sourdes et malentendantes : accessible par SMS au 114 ou via l'application Urgence 114.",
                true,
                false
            )
        }

        // 1. Check Emergency
        val isEmergencyStandard = PhoneNumberUtils.isEmergencyNumber(number)
        // Only voice entries count here, so 114 could never match. 3114 and 3919 do match, so they
        // are allowed before the surtax rule below can block them.
        val isEmergencyInList = emergencyNumbers.any { it.number == number && it.isVoice }
        // 911 passes only through the platform check or this literal. The other literals repeat
        // entries that are already in the list.
        if (isEmergencyStandard || isEmergencyInList || number == "112" || number == "911" || number == "15" || number == "17" || number == "18") {
            // This result keeps the sanitized number, not the converted local form. It passes both
            // trailing positional flags as true, where the 114 result passes true then false.
            return CallCheckResult(
                true,
                CallType.EMERGENCY_VOICE,
                number,
                "Appel d'urgence autorisé en priorité absolue (gratuit et garanti sous réserve de couverture réseau).",
                true,
                true
            )
        }

        // Strip international codes for internal matching (+33...)
        var localFmt = number
        // For example, '+33612345678' becomes '0612345678'. The conversion runs after the
        // emergency rule, so emergency numbers keep their dialed form.
        if (localFmt.startsWith("+33")) {
            localFmt = "0" + localFmt.substring(3)
        } else if (localFmt.startsWith("0033")) {
            localFmt = "0" + localFmt.substring(4)
        }

        // 2. Check Institutional (France Travail, Ameli, CAF)
        if (localFmt == "3949" || localFmt == "3646" || localFmt == "3230") {
            // Checked before the surtax rule, so these three four-digit numbers starting with 3
            // are allowed while other numbers of that shape are blocked.
            return CallCheckResult(
                allowed = true,
                type = CallType.INSTITUTIONAL,
                normalizedNumber = localFmt,
                reason = "Service public essentiel autorisé (France Travail / Assurance Maladie / CAF)."
            )
        }

        // 3. International Block
        if (localFmt.startsWith("+") || localFmt.startsWith("00")) {
            // French prefixes were already converted, so only other country codes reach here, such
            // as '+4420…' or '004420…'. When the setting allows them, the number falls through. If
            // it has 9 to 14 digits or plus signs, the fallback rule accepts it as
            // NATIONAL_LANDLINE.
            if (!settings.allowInternationalCalls) {
                // The result keeps the sanitized number with its original prefix rather than
                // localFmt.
                return CallCheckResult(
                    allowed = false,
                    type = CallType.INTERNATIONAL_BLOCKED,
                    normalizedNumber = number,
                    reason = "Les appels internationaux ne sont pas autorisés sur ce téléphone partagé. Veuillez vous rapprocher du facilitateur ORVENTA."
                )
            }
        }

        // 4. Surtax Block (089, 090, 4 digits short codes)
        if (settings.blockSurtaxedNumbers) {
            // These are prefix checks with no length test, so '0892123456' is blocked. With
            // blockSurtaxedNumbers off, the same ten-digit number reaches the fallback rule and is
            // allowed.
            if (localFmt.startsWith("089") || localFmt.startsWith("0836") || localFmt.startsWith("090")) {
                return CallCheckResult(
                    allowed = false,
                    type = CallType.SURTAXED_BLOCKED,
                    normalizedNumber = localFmt,
                    reason = "Ce numéro (089x / 090x) est un numéro surtaxé à tarification payante. Conformément aux règles de la permanence, les appels payants sont restreints pour éviter tout surcoût."
                )
            }
            // Four-digit short numbers starting with 3 may be specially priced
            if (localFmt.length == 4 && localFmt.startsWith("3")) {
                // For example, '3000' has length 4 and starts with 3, so it is blocked here.
                // '30000' has length 5, is not blocked here, and ends at the final rejection.
                return CallCheckResult(
                    allowed = false,
                    type = CallType.SURTAXED_BLOCKED,
                    normalizedNumber = localFmt,
                    reason = "Ce numéro court à 4 chiffres peut faire l'objet d'une tarification spéciale. Seuls les services publics déclarés sont autorisés."
                )
            }
        }

        // 5. Green freephone numbers (0800, 0801, 0802, 0803, 0804, 0805)
        if (localFmt.startsWith("0800") || localFmt.startsWith("0801") || localFmt.startsWith("0802") || localFmt.startsWith("0803") || localFmt.startsWith("0804") || localFmt.startsWith("0805")) {
            // Free numbers are accepted with no length check, whatever the surtax setting.
            // Prefixes from 0806 upward are not matched here.
            return CallCheckResult(
                allowed = true,
                type = CallType.FREEPHONE_GREEN,
                normalizedNumber = localFmt,
                reason = "Numéro vert gratuit autorisé."
            )
        }

        // 6. French Landline (starts with 01, 02, 03, 04, 05, 09)
        if (localFmt.matches("^0[1-59][0-9]{8}$".toRegex())) {
            // Requires exactly ten digits with a second digit of 1 to 5 or 9, such as
            // '0142000000'. Numbers starting 06, 07 or 08 go on to later rules.
            return CallCheckResult(
                allowed = true,
                type = CallType.NATIONAL_LANDLINE,
                normalizedNumber = localFmt,
                reason = "Ligne fixe métropolitaine autorisée."
            )
        }

        // 7. French Mobile (starts with 06, 07)
        if (localFmt.matches("^0[67][0-9]{8}$".toRegex())) {
            // Same ten-digit shape as the landline rule, but the second digit must be 6 or 7, such
            // as '0612345678'.
            return CallCheckResult(
                allowed = true,
                type = CallType.NATIONAL_MOBILE,
                normalizedNumber = localFmt,
                reason = "Téléphone mobile national autorisé."
            )
        }

        // 8. Standard Fallback (9 to 14 characters, digits or '+')
        if (localFmt.length in 9..14 && localFmt.all { it.isDigit() || it == '+' }) {
            // Catches anything of 9 to 14 characters, made only of digits and plus signs, that no
            // earlier rule classified, and labels it a landline. A plus sign may appear in any
            // position.
            return CallCheckResult(
                allowed = true,
                type = CallType.NATIONAL_LANDLINE,
                normalizedNumber = localFmt,
                reason = "Numéro standard national autorisé."
            )
        }

        // Reached by short numbers no rule accepted, such as '1234', and by input containing
        // letters. The result carries the sanitized number.
        return CallCheckResult(
            allowed = false,
            type = CallType.UNKNOWN,
            normalizedNumber = number,
            reason = "Format de numéro non valide ou non autorisé pour cette permanence."
        )
    }

    /**
     * Safe Intent Composer: Opens the dialer with populated number
     */
    fun openNativeDialer(number: String): Boolean {
        // Any exception from building or starting the intent, such as no app handling it, returns
        // false instead of propagating.
        return try {
            val cleanNumber = sanitizeNumber(number)
            // ACTION_DIAL only fills in the dialer, and the user still has to press call, so no
            // call is placed from here.
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$cleanNumber")
                // NEW_TASK lets startActivity work when the context is not an Activity, such as an
                // application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Default Urgence 114 SMS Relay Composer
     */
    fun openEmergencySms(number: String = "114"): Boolean {
        // Unlike the dialer method, the number is used as given without sanitizing, and the
        // composer only opens with the recipient filled in.
        return try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("smsto:$number")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
