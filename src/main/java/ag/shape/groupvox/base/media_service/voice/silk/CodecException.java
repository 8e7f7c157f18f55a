/*
 * Checked exception that the SILK encoder and decoder throw when the native library is absent or a
 * native call returns nonzero.
 */
package ag.shape.groupvox.base.media_service.voice.silk;

public class CodecException extends Exception {

	public CodecException(String ex) {
		super(ex);
	}
}
