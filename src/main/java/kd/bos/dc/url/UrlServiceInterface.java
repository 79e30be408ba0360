package kd.bos.dc.url;

/**
 * Gives a tenant's web domain url; null or empty means no domain.
 */
public interface UrlServiceInterface {

    String getDomainContexUrl(String tenantId);
}
