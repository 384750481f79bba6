// Part of the backend stand-in: the marketing materials the app shows (FAQ answers, share texts),
// kept under the seed's "marketing" key.
package server;

public class MarketingEndpoints {
    static void register(BackendStandIn s) {
        // The current sequence and materials; a change to the state is served on the next fetch.
        s.register("GET /mobile/v3/get_marketing_materials", r -> new BackendStandIn.Reply(200, s.state.get("marketing")));
    }
}
