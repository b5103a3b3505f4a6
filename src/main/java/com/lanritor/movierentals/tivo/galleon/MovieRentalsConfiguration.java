package com.lanritor.movierentals.tivo.galleon;

import org.lnicholls.galleon.app.AppConfiguration;

/**
 * The settings Galleon keeps for the application. Each one left null keeps the value of
 * movierentals.properties, but autoUpdate always applies; the password is kept encrypted.
 */
public class MovieRentalsConfiguration implements AppConfiguration
{
	private String email;
	private String password;
	private String service;
	private String ffmpeg;
	private String mplayer;
	private String videoDir;
	private boolean autoUpdate;
	private String templateDir;

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/** The service's name, such as "netflix". */
	public String getService()
	{
		return service;
	}

	public void setService(String service)
	{
		this.service = service;
	}

	public String getFfmpeg()
	{
		return ffmpeg;
	}

	public void setFfmpeg(String ffmpeg)
	{
		this.ffmpeg = ffmpeg;
	}

	public String getMplayer()
	{
		return mplayer;
	}

	public void setMplayer(String mplayer)
	{
		this.mplayer = mplayer;
	}

	public String getVideoDir()
	{
		return videoDir;
	}

	public void setVideoDir(String videoDir)
	{
		this.videoDir = videoDir;
	}

	public boolean isAutoUpdate()
	{
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate)
	{
		this.autoUpdate = autoUpdate;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}
