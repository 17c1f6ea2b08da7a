package app.env;

/**
 * Where the program's server lives. The base URL is a setting: the system property
 * "cg.baseUrl", else this machine.
 */
public final class EnvConfig {

    public static EnvConfig current = new EnvConfig(System.getProperty("cg.baseUrl", "http://127.0.0.1:8080/"));

    public String baseUrl;

    public EnvConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
