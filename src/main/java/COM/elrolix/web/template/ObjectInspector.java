/*
 * Walks a property path from the wrapped object, taking each step through a Map lookup or a public
 * no-argument getter found by reflection. The first path element is skipped, so it can name the
 * root object itself. The walk stops early when a step yields null, and that null is returned.
 * Each reflection failure becomes a TemplateException that names the failing element and its
 * index.
 */
package COM.elrolix.web.template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

class ObjectInspector
{
    /**
     * Root value for every resolve call; it is set once and never changed.
     */
    private final Object object_;
    
    public ObjectInspector( Object obj )
    {
        object_ = obj;
    }
    
    /**
     * Follows the property path, starting with the second element, through maps and bean getters.
     */
    public Object resolve( String[] vsPropertyPath ) throws TemplateException
    {
        // The index is kept outside the loop so the catch handlers can report which element
        // failed.
        int nPropNum = -1;
        Object obj = object_;
        try
        {
            // Index 0 is skipped, so a path of length 1 returns object_ unchanged. For
            // {"user","address","city"}, "address" is read from object_ and then "city" from that
            // result.
            for( nPropNum=1; nPropNum<vsPropertyPath.length && obj != null; nPropNum++ )
            {
                if( obj instanceof Map )
                {
                    // The raw element is the key; a missing key gives null, which ends the walk.
                    obj = ((Map)obj).get( vsPropertyPath[nPropNum] );
                }
                else
                {
                    // Allow "userName" to be accessed with getUserName()/isUserName(), then with the name as written

                    Method meth;
                    // Upper-cases only the first character, e.g. "userName" becomes "UserName".
                    String sNewNameCamel = vsPropertyPath[nPropNum].substring( 0, 1 ).toUpperCase() + vsPropertyPath[nPropNum].substring( 1 );
                    String sNewNameNormal = vsPropertyPath[nPropNum];
                    try
                    {
                        // Lookup order is getUserName, isUserName, getuserName, isuserName, and
                        // the first one found is used. When the element already starts with an
                        // upper-case letter, the last two lookups repeat the first two.
                        try    // First check for e.g. getUserName()
                        {
                            meth =  obj.getClass().getMethod( "get"+sNewNameCamel );
                        }
                        catch( NoSuchMethodException ex )
                        {
                            // Now check for isXXXYYY() that is, a method named e.g. isUserName, that returns a boolean
                            meth =  obj.getClass().getMethod( "is"+sNewNameCamel );
                            // An "is" method counts only if it returns boolean or Boolean;
                            // otherwise this throws at once instead of trying the name as written.
                            if( !meth.getReturnType().equals( Boolean.TYPE ) && !meth.getReturnType().equals( Boolean.class ) )
                                throw new TemplateException( "Found an 'is' kind of method for " + sNewNameCamel + " but it is not boolean return type" );
                        }
                    }
                    catch( NoSuchMethodException ex )
                    {
                        // Reached only after both camel-cased lookups failed with
                        // NoSuchMethodException.
                        try
                        {
                             meth =  obj.getClass().getMethod( "get"+sNewNameNormal );    // Then check for the name as written, e.g. getuserName()
                        }
                        catch( NoSuchMethodException ex2 )
                        {
                            // Now check for a method named e.g. isuserName, that returns a boolean
                            meth =  obj.getClass().getMethod( "is"+sNewNameNormal );
                            if( !meth.getReturnType().equals( Boolean.TYPE ) && !meth.getReturnType().equals( Boolean.class ) )
                                throw new TemplateException( "Found an 'is' kind of method for " + sNewNameNormal + " but it is not boolean return type" );
                        }
                    }

                    // The getter is called with no arguments, and its result, boxed if primitive,
                    // becomes the object for the next step.
                    obj = meth.invoke( obj );
                }
            }
        }
        catch( IllegalAccessException ex )
        {
            throw new TemplateException( "Illegal access to property called " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+")" );
        }
        catch (IllegalArgumentException ex)
        {
            throw new TemplateException( "The corresponding method is not a property 'getter' method for property called " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+")" );
        }
        catch (InvocationTargetException ex)
        {
            // The getter's own exception message is appended so the cause shows up in the template
            // error.
            throw new TemplateException( "Problem accessing property called " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+"): " + ex.getTargetException().getMessage() );
        }
        catch( NoSuchMethodException ex )
        {
            throw new TemplateException( "No such property called " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+")" );
        }
        catch (SecurityException ex)
        {
            throw new TemplateException( "Not allowed to access property " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+")" );
        }
        catch (NullPointerException ex)
        {
            throw new TemplateException( "Null object encountered trying to get property " + vsPropertyPath[nPropNum] + " in " + this + " (Property "+nPropNum+")" );
        }
        // May be null if any step along the path produced null.
        return obj;
    }
}
