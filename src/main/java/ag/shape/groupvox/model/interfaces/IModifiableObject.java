package ag.shape.groupvox.model.interfaces;

/**
 * Determines that the object can be modified and tracks the modification time.
 */
public interface IModifiableObject
{

    public void updateLastModified();
    
    public long getLastModified();
    
    void setLastModified (long newValue);
    
    /**
     * The modified flag is set apart from the last-modified time.
     */
    void setModified (boolean modified);
    
    public boolean isModified ();
}
