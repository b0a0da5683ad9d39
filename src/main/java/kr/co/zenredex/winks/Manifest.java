/*
 * Holds the app's maps-receive permission name as a string constant in a nested permission class.
 */
package kr.co.zenredex.winks;

public final class Manifest
{
    public static final class permission
    {

        public static final String MAPS_RECEIVE = "kr.co.zenredex.winks.permission.MAPS_RECEIVE";
    }
}
