package ag.shape.groupvox.model.base;

import java.security.InvalidParameterException;

/**
 * All classes with string identifier inherits from this class.
 * It allows to compare the objects of the same type for equality.
 * Also provides "tag" field which can be used for some special needs (e.g. link object to GUI element).
 */
public abstract class BaseObject
{

    protected String mId;
    protected Object mTag;
    
    protected BaseObject (String id)
    {
        // A null id is rejected here, so equals and hashCode can use mId without null checks.
        if (id == null)
        {
            throw new InvalidParameterException("id can't be null");
        }
        mId = id;
    }
    
    public String getId () { return mId; }
    
    public Object getTag ()
    {
        return mTag;
    }
    public void setTag (Object tag)
    {
        mTag = tag;
    }
    
    @Override
    public boolean equals(Object other)
    {
        // Requires the same runtime class, so two different subclasses sharing an id are never
        // equal.
        return (this == other || (other != null && getClass() == other.getClass() &&
                mId.equals(((BaseObject)other).mId)));
    }
    
    public int hashCode()
    {
        return mId.hashCode();
    }
}
