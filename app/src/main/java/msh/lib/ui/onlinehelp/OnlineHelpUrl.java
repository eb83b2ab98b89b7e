package msh.lib.ui.onlinehelp;

/**
 * Help pages of the editor panels, as addresses relative to the project's documentation.
 */
public enum OnlineHelpUrl {
	ACTION_STRIP_ATTACHMENTS("README.md#actions");

	private final String url;

	OnlineHelpUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
