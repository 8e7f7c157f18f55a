/*
 * Checked exception for a SILK library that failed to load or a nonzero codec status.
 */
package ag.shape.groupvox.media_service.voice.silk;

public class CodecException extends Exception
{
    public CodecException(String message)
    {
        super(message);
    }
}
