/*
 * Animates a view turning about the Y axis from one angle to another. It moves the view along Z at
 * the same time, with the turn centred on a given point.
 */
package cn.melrotec.www;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** 绕Y轴翻转的动画：选中另一扇门时翻转命令列表 */
public class Rotate3dAnimation extends Animation {
	float fromDegrees, toDegrees, centerX, centerY, depthZ;
	// true：深度由0增至depthZ；false：由depthZ减至0
	boolean reverse;
	Camera camera = null;

	public Rotate3dAnimation(float fromDegrees, float toDegrees,
			float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is made here, so applyTransformation only works after the framework has
		// called initialize.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle is interpolated linearly: from 0 to 90 at interpolatedTime 0.5 gives 45
		// degrees.
		float degrees = fromDegrees + (toDegrees - fromDegrees)
				* interpolatedTime;
		// With depthZ 300 at time 0.25, reverse gives z = 75, and otherwise z = 225.
		float z = reverse ? depthZ * interpolatedTime : depthZ
				* (1.0f - interpolatedTime);
		Matrix matrix = t.getMatrix();
		// The save and restore pair keeps each frame's translate and rotate from piling onto the
		// camera's state across frames.
		camera.save();
		camera.translate(0.0f, 0.0f, z);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// 以(centerX, centerY)为轴心
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
