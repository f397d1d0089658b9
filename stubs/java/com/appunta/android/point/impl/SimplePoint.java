// Stand-in for Appunta SimplePoint (com.appunta.android.point.impl): a plain Point; a touch within 24 px of its screen position hits it.
package com.appunta.android.point.impl;

import android.location.Location;

import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;

public class SimplePoint implements Point {
	private final int id;
	private final Location location;
	private final PointRenderer renderer;
	private String name;
	private double distance;
	private float x, y;
	private boolean selected;

	public SimplePoint(int id, Location location, PointRenderer renderer) {
		this(id, location, renderer, "");
	}

	public SimplePoint(int id, Location location, PointRenderer renderer, String name) {
		this.id = id;
		this.location = location;
		this.renderer = renderer;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public PointRenderer getRenderer() {
		return renderer;
	}

	@Override
	public double getDistance() {
		return distance;
	}

	@Override
	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	@Override
	public void setX(float x) {
		this.x = x;
	}

	@Override
	public void setY(float y) {
		this.y = y;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isHit(float x, float y) {
		return Math.hypot(x - this.x, y - this.y) <= 24;
	}
}
