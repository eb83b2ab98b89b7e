package msh.app.license.lib;

import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import msh.app.license.lib.dto.LicenseDto;

/**
 * Checks a key's checksum: the issuer's Ed25519 signature (Base64) over all its other fields.
 * Only the issuer's public key is here, so no key can be made from this code.
 */
public class LicenseChecksumService {
  private static final String ISSUER_PUBLIC_KEY = "MCowBQYDK2VwAyEA+saFIGymX+KXWbkFca3IkYh8Eh7qBO7hZqI8HKs0KMM=";

  public boolean matches(LicenseDto dto) {
    String fields = String.join("|", String.valueOf(dto.licenseType()), String.valueOf(dto.date()), dto.appId(),
        dto.licenseId(), dto.licensee(), String.valueOf(dto.target()), String.valueOf(dto.version()));
    try {
      PublicKey key = KeyFactory.getInstance("Ed25519")
          .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ISSUER_PUBLIC_KEY)));
      Signature signature = Signature.getInstance("Ed25519");
      signature.initVerify(key);
      signature.update(fields.getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.getDecoder().decode(Strings.nullToEmpty(dto.checksum())));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }
}
