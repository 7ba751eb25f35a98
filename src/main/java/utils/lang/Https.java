/*
 * Sends one HTTP POST in a fluent style. create keeps the URL, setContent stores the body text,
 * and post sends that text through a new RestTemplate. The response body comes back as a string
 * inside HttpResponse.
 */
package utils.lang;

import org.springframework.web.client.RestTemplate;

/**
 * A plain HTTP client: Https.create(url).setContent(text).post() sends the text and returns the
 * response body.
 */
public class Https {
    private final String url;
    private String content;

    private Https(String url) {
        this.url = url;
    }

    public static Https create(String url) {
        return new Https(url);
    }

    public Https setContent(String content) {
        this.content = content;
        return this;
    }

    public HttpResponse post() {
        // Each call builds its own RestTemplate, so no client state carries from one post to the
        // next. With the default error handler, error statuses surface as RestClientException from
        // postForObject.
        return new HttpResponse(new RestTemplate().postForObject(url, content, String.class));
    }

    public static class HttpResponse {
        private final String content;

        HttpResponse(String content) {
            this.content = content;
        }

        public String getContentAsString() {
            return content;
        }
    }
}
