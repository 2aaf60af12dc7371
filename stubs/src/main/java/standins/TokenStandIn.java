/*
 * Stand-in for the OAuth2 token endpoint (sign-in service) that the Data Lake SDK's
 * ClientCredsTokenProvider posts to: for the client credentials it was given, it issues a bearer
 * token, and DataLakeStandIn accepts only tokens issued here.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tokens are random UUIDs that never expire, unlike the sign-in service's expiring JWTs; every
 * rejection is 401 invalid_client, though OAuth2 answers a wrong grant type with 400.
 */
final class TokenStandIn implements HttpHandler {
  private final Set<String> issued = ConcurrentHashMap.newKeySet();
  private final String clientId;
  private final String clientSecret;

  TokenStandIn(String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  boolean isIssued(String authorization) {
    return authorization != null && authorization.startsWith("Bearer ") && issued.contains(authorization.substring(7));
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Map<String, String> form =
          DataLakeStandIn.parameters(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
          || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
        DataLakeStandIn.send(exchange, 401, "{\"error\":\"invalid_client\"}");
        return;
      }
      String token = UUID.randomUUID().toString();
      issued.add(token);
      DataLakeStandIn.send(exchange, 200,
          "{\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"access_token\":\"" + token + "\"}");
    }
  }
}
