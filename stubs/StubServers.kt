// Starts the stand-ins for Keycloak (a sign-in service) and the AVELYQ Sessions API (a server that
// commands other machines) on 127.0.0.1 for local runs; not the real servers.
// Arguments: [keycloak port (8180)] [sessions API port (8181)].
package stubs

fun main(args: Array<String>) {
    val keycloak = KeycloakStub(args.getOrNull(0)?.toInt() ?: 8180)
    val api = SessionsApiStub(keycloak.publicKey, args.getOrNull(1)?.toInt() ?: 8181)
    api.devices["device-001"] = "READY"
    println("Keycloak stand-in: ${keycloak.url}/realms/{realm} (signs in ${keycloak.name}, sub ${keycloak.sub})")
    println("Sessions API stand-in: ${api.url} (device-001 READY)")
    Thread.currentThread().join()
}
