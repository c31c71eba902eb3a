/*
 * Compiles the GLSL program for light sprites when constructed and releases it on dispose. The
 * vertex stage passes the colour and texture coordinates through and applies the projection, and
 * the fragment stage multiplies the vertex colour by the texel.
 */
package app.game;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Shader programs held by the cameras (GameManager.resources); lightShader draws the light sprites
 * of LightingManager.
 */
public class ShaderSet {

	/**
	 * Textured sprites tinted by their vertex colour, as the batch draws them; the additive blend
	 * LightingManager sets turns them into light.
	 */
	public ShaderProgram lightShader;

	public ShaderSet() {
		// Attribute names come from ShaderProgram's constants, the names libGDX batches bind. The
		// texture coordinate gets suffix 0 for the first texture unit.
		String vertex = "attribute vec4 " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
				+ "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
				+ "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
				+ "uniform mat4 u_projTrans;\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec2 v_texCoords;\n"
				+ "void main() {\n"
				+ "   v_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
				+ "   v_color.a = v_color.a * (255.0/254.0);\n"
				+ "   v_texCoords = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
				+ "   gl_Position = u_projTrans * " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
				+ "}\n";
		// The precision line appears only under GL_ES, because GLSL ES fragment shaders need a
		// default float precision.
		String fragment = "#ifdef GL_ES\n"
				+ "precision mediump float;\n"
				+ "#endif\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec2 v_texCoords;\n"
				+ "uniform sampler2D u_texture;\n"
				+ "void main() {\n"
				+ "   gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n"
				+ "}\n";
		// A compile error does not throw here; ShaderProgram.isCompiled and getLog report it.
		lightShader = new ShaderProgram(vertex, fragment);
	}

	public void dispose() {
		// Nulling the field makes a second dispose do nothing.
		if (lightShader != null) lightShader.dispose();
		lightShader = null;
	}
}
