package msh.app.lib;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * An e-mail address as the MTA sends it ("&lt;a@b&gt;") or as written in settings.
 */
public class MailAddress extends InternetAddress {

    public MailAddress(String address) {
        this.address = address;
    }

    public static boolean isValid(String text) {
        try {
            return text != null && new InternetAddress(text, true).getAddress().contains("@");
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * Never throws: text that is no address is kept as it is.
     */
    public static MailAddress from(String text) {
        try {
            return new MailAddress(new InternetAddress(text).getAddress());
        } catch (Exception e) {
            return new MailAddress(text == null ? "" : text.trim());
        }
    }

    public String getDomain() {
        int at = address == null ? -1 : address.lastIndexOf('@');
        return at < 0 ? "" : address.substring(at + 1);
    }
}
