/*
 * Keeps the current settings in step with the settings file. get reloads through load only when
 * the file's modification time differs from the last one seen. load parses with
 * ServerSettingsReader and keeps the previous settings if parsing fails. save writes with
 * ServerSettingsWriter and then adopts the saved object. Until a file is read, the settings are a
 * default PostfixMilterSettings.
 */
package msh.app.lib.settings;

import java.io.File;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.IO;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@Slf4j
public class SettingsManager {
	private final String templatesDirPath;
	private final Path usersDirPath;
	private final BufferedReadFileToString bufferedRead;
	private final String applicationVersion;

	protected IEnvContext env;

	private IPostfixMilterSettings settings = new PostfixMilterSettings();
	/**
	 * Starts at 0, so the first get on an existing file loads it.
	 */
	private long lastModifiedTime;

	public SettingsManager(IContext context) {
		if (context == null)
			throw new IllegalArgumentException("PROVIDE VALID ICONTEXT");
		this.env = context.get(IEnvContext.class);
		if (this.env == null)
			throw new UnsupportedOperationException("PROVIDE VALID IENVCONTEXT");
		// Paths and version are read once here, so later changes to the environment are not seen.
		this.templatesDirPath = this.env.get(IO.DIRPATH_TEMPLATES);
		this.usersDirPath = this.env.getUsersPropertiesDirPath();
		this.bufferedRead = context.get(BufferedReadFileToString.class);
		this.applicationVersion = this.env.getAppVersion().toString(3);
	}

	public IPostfixMilterSettings load() {
		File file = new File(getFilePath());
		// A missing file is not an error: the current settings are returned unchanged.
		if (!file.exists())
			return this.settings;
		ServerSettingsReader reader = null;
		try {
			reader = new ServerSettingsReader(file);
			reader.proceed(this.bufferedRead,
					this.templatesDirPath, this.usersDirPath);
			this.settings = reader.getResult();
		} catch (Exception ex) {
			// The failure is logged and swallowed, and the caller gets the previous settings.
			log.error(ex.getMessage(), ex);
		}
		return this.settings;
	}

	public void save(IServerSettings serverSettings) throws Exception {
		try {
			File file = new File(getFilePath());
			ServerSettingsWriter serverSettingsWriter = new ServerSettingsWriter(
					file);
			serverSettingsWriter.proceed(serverSettings,
					this.applicationVersion,
					this.templatesDirPath,
					this.usersDirPath);
			// The settings must be an IPostfixMilterSettings, or the cast throws after the file is
			// already written. lastModifiedTime is not updated here, so the next get reloads the
			// file just written.
			this.settings = (IPostfixMilterSettings) serverSettings;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	public IPostfixMilterSettings get() {
		try {
			File settingsFile = new File(getFilePath());
			if (!settingsFile.exists())
				return this.settings;

			long lmt = settingsFile.lastModified();
			if (lmt == this.lastModifiedTime)
				return this.settings;

			// The timestamp is stored before loading. A file that fails to parse is not retried
			// until it changes again.
			this.lastModifiedTime = lmt;

			this.settings = load();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return this.settings;
	}

	protected String getFileName() {
		return this.env.getAppSettingsFileName();
	}

	protected String getDirPath() {
		return this.env.getAppSettingsDirPath();
	}

	private String getFilePath() {
		String directory = getDirPath();
		File dir = new File(directory);
		// Resolving the path creates the settings directory, even for reads. The result of mkdirs
		// is not checked.
		if (!dir.exists())
			dir.mkdirs();
		return FsUtils.combinePath(directory, getFileName());
	}
}
