// Starts the backend stand-in (Supabase part, and the relay) on 127.0.0.1.
// Arguments: [--supabase-port N] (default 8000) [--relay-port N] (default 8080) [--anon-key KEY]
// (default standin-anon-key).
package standin.backend;

public class BackendMain {
    public static void main(String[] args) {
        int supabasePort = 8000;
        int relayPort = 8080;
        String anonKey = "standin-anon-key";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--supabase-port" -> supabasePort = Integer.parseInt(args[i + 1]);
                case "--relay-port" -> relayPort = Integer.parseInt(args[i + 1]);
                case "--anon-key" -> anonKey = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SupabaseStandIn supabase = new SupabaseStandIn(anonKey).start(supabasePort);
        RelayStandIn relay = new RelayStandIn(supabase).start(relayPort);
        System.out.println("[Backend] Point the mod at it in config/tunnelyrefab.json:");
        System.out.println("  \"supabaseUrl\": \"" + supabase.url() + "\",");
        System.out.println("  \"supabaseAnonKey\": \"" + anonKey + "\",");
        System.out.println("  \"relayServerUrl\": \"" + relay.url() + "\"");
    }
}
