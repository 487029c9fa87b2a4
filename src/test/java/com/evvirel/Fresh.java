package com.evvirel;

import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.lang.reflect.Field;

import stubserver.PublisherServer;

/** Starts each test as a first start: no saved files, no catalogue in memory, the server online. */
public final class Fresh {

	private Fresh() {
	}

	public static void start() throws Exception {
		PublisherServer.offline = false;
		PublisherServer.paid = false;
		Field instance = PublicationAPI.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ContentManager.deleteFile(Dependence.BASE_DIR);
		ContentManager.checkDir(Dependence.BASE_DIR);
		Dependence.changePubId("nstyleman");
	}
}
