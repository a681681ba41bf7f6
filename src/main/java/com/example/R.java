package com.example;

/** Application-level resources, such as a color palette and resource classes. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;
  }

  public static final class drawable {
    private drawable() {}

    public static int avelyq_logo = 2130968576;

    public static int ic_launcher_background = 2130968583;

    public static int ic_launcher_foreground = 2130968584;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int admin_access = 2131296256;

    public static int app_name = 2131296258;

    public static int association_mission = 2131296259;

    public static int call_native_title = 2131296260;

    public static int emergency_calls_title = 2131296273;

    /** Bouton login de démonstration */
    public static int login_demo_btn = 2131296276;

    /** Bouton de connexion OIDC */
    public static int login_keycloak_btn = 2131296277;

    public static int login_subtitle = 2131296278;

    public static int login_title = 2131296279;

    /** Bouton annuler déconnexion */
    public static int logout_cancel_btn = 2131296280;

    /** Bouton confirmer déconnexion */
    public static int logout_confirm_btn = 2131296281;

    public static int logout_confirmation_desc = 2131296282;

    public static int logout_confirmation_title = 2131296283;

    public static int mdm_managed_badge = 2131296341;

    public static int no_sim_warning = 2131296343;

    public static int restriction_allow_demo_desc = 2131296347;

    public static int restriction_allow_demo_title = 2131296348;

    public static int restriction_allow_international_desc = 2131296349;

    public static int restriction_allow_international_title = 2131296350;

    public static int restriction_api_url_desc = 2131296351;

    public static int restriction_api_url_title = 2131296352;

    public static int restriction_authorized_packages_desc = 2131296353;

    public static int restriction_authorized_packages_title = 2131296354;

    public static int restriction_background_grace_desc = 2131296355;

    public static int restriction_background_grace_title = 2131296356;

    public static int restriction_block_surtaxed_desc = 2131296357;

    public static int restriction_block_surtaxed_title = 2131296358;

    public static int restriction_device_id_desc = 2131296359;

    public static int restriction_device_id_title = 2131296360;

    public static int restriction_inactivity_desc = 2131296361;

    public static int restriction_inactivity_title = 2131296362;

    public static int restriction_keycloak_client_id_desc = 2131296363;

    public static int restriction_keycloak_client_id_title = 2131296364;

    public static int restriction_keycloak_realm_desc = 2131296365;

    public static int restriction_keycloak_realm_title = 2131296366;

    public static int restriction_keycloak_redirect_desc = 2131296367;

    public static int restriction_keycloak_redirect_title = 2131296368;

    public static int restriction_keycloak_scope_desc = 2131296369;

    public static int restriction_keycloak_scope_title = 2131296370;

    public static int restriction_keycloak_url_desc = 2131296371;

    public static int restriction_keycloak_url_title = 2131296372;

    public static int restriction_session_duration_desc = 2131296373;

    public static int restriction_session_duration_title = 2131296374;

    public static int tagline = 2131296382;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131361802;
  }

  public static final class xml {
    private xml() {}

    /** Configuration des Restrictions Android (Managed Configuration) */
    public static int app_restrictions = 2131492864;

    public static int backup_rules = 2131492865;

    public static int data_extraction_rules = 2131492866;
  }
}
