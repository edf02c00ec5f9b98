/*
 * Holds one chat line for ChatAdapter: its text, whether the client sent it, the sender's picture
 * reference and a date string.
 */
package cu.pyxel.dtaxidriver.views.chat;

import java.util.Objects;

public class Mensaje
{
    /**
     * These are used as RecyclerView view types; ChatAdapter picks the right-side layout for
     * FROM_DRIVER and the left-side layout otherwise.
     */
    public static final int FROM_CLIENT = 1;
    public static final int FROM_DRIVER = 2;

    private String text;
    private boolean fromClient;
    private String profileImageUrl;
    private String date;

    public Mensaje ( final String text, final boolean fromClient, final String profileImageUrl, final String date )
    {
        this.text = text;
        this.fromClient = fromClient;
        this.profileImageUrl = profileImageUrl;
        this.date = date;
    }

    public String getText ()
    {
        return text;
    }

    public boolean isFromClient ()
    {
        return fromClient;
    }

    public String getProfileImageUrl ()
    {
        return profileImageUrl;
    }

    public String getDate ()
    {
        return this.date;
    }

    /**
     * Two messages are equal when their text and date match; sender and picture are ignored. A
     * client line and a driver line with the same text and date therefore count as one, and
     * ChatAdapter keeps only the first.
     */
    @Override
    public boolean equals ( Object obj )
    {
        if ( obj instanceof Mensaje )
        {
            Mensaje mt = ( Mensaje ) obj;
            // A null text or date matches only a null one, as in hashCode.
            if ( Objects.equals( mt.getText(), this.text ) && Objects.equals( mt.getDate(), this.date ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash( this.text, this.date );
    }
}
