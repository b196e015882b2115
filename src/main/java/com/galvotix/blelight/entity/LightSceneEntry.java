package com.galvotix.blelight.entity;

/**
 * A table_scenelight row: a light mac and whether custom scenes are sent to it. Used only by the
 * deprecated SceneLightDB; LightEntity.isApplyScene() holds the same flag now.
 */
public class LightSceneEntry {
	private String mac;
	/** 1 when the light takes custom scenes */
	private int isScene;

	public LightSceneEntry() {
		super();
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIsScene(int isScene) {
		this.isScene = isScene;
	}
}
