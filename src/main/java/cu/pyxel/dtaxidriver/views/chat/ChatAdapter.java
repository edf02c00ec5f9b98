/*
 * Shows the chat between the driver and a client as a RecyclerView list, driver lines on the
 * right-side layout and client lines on the left. The adapter works on the caller's list directly
 * and mirrors it in a set, so putMessage can drop any message equal to one already held (same text
 * and date, per Mensaje.equals). getItemViewType picks the layout key from isFromClient,
 * onCreateViewHolder inflates by that key, and onBindViewHolder fills in the avatar, the date and
 * the text.
 */
package cu.pyxel.dtaxidriver.views.chat;

import android.os.Environment;
import android.support.annotation.NonNull;
import cu.pyxel.dtaxidriver.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder>
{
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView message, date;
        public ImageView avatar;

        public ViewHolder ( View itemView )
        {
            super( itemView );
            message = itemView.findViewById(R.id.message);
            avatar = itemView.findViewById(R.id.profile_image);
            date = itemView.findViewById(R.id.date);
        }
    }

    /**
     * The caller's own list, not a copy, so messages added by putMessage also appear in it.
     */
    private List<Mensaje> mensajeList;
    /**
     * Holds the same messages as mensajeList and is used only for the duplicate check; duplicates
     * already in the initial list stay in the list, because the set filters only later additions.
     */
    private Set<Mensaje> mensajeSet;

    public ChatAdapter ( List<Mensaje> mensajeList )
    {
        this.mensajeList = mensajeList;
        this.mensajeSet = new HashSet<>();
        mensajeSet.addAll( this.mensajeList );
    }

    /**
     * Appends a message only when no equal message is held; a repeat is ignored and nothing is
     * redrawn. Each addition redraws the whole list.
     */
    public void putMessage ( final Mensaje mensaje )
    {
        if ( !mensajeSet.contains( mensaje ) )
        {
            this.mensajeSet.add( mensaje );
            this.mensajeList.add( mensaje );
            notifyDataSetChanged();
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder ( @NonNull ViewGroup parent, int viewType )
    {
        // Any view type other than FROM_DRIVER, which means FROM_CLIENT, gets the left-side
        // layout.
        if ( viewType == Mensaje.FROM_DRIVER )
        {
            View itemView = LayoutInflater.from( parent.getContext() )
                    .inflate( R.layout.right_side_chat_message, parent, false );

            return new ViewHolder( itemView );
        } else
        {
            View itemView = LayoutInflater.from( parent.getContext() )
                    .inflate( R.layout.left_side_chat_message, parent, false );

            return new ViewHolder( itemView );
        }
    }

    @Override
    public void onBindViewHolder ( @NonNull ViewHolder holder, int position )
    {
        final Mensaje mensaje = this.mensajeList.get( position );

        if ( !mensaje.isFromClient() )
        {
            // Driver lines use the profile picture stored on external storage under the driver
            // data path; if the file is absent, the avatar is not touched.
            final String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + FileHandler.DRIVER_DB_PATH;
            final File imgFile = new File( imagePath + "profile.png" );
            if ( imgFile.exists() )
            {
                Picasso.with( holder.avatar.getContext() )
                        .load( imgFile )
                        .into( holder.avatar );
            }
        } else
        {
            if ( mensaje.getProfileImageUrl() != null )
            {
                // Client lines load the picture from the server; for example, a profile image
                // value of abc.png becomes BASE_URL followed by rest/profile-image/abc.png.
                Picasso.with( holder.avatar.getContext() )
                        .load(DtaxiDriver.BASE_URL.concat( "rest/profile-image/" ).concat( mensaje.getProfileImageUrl() ) )
                        .into( holder.avatar );
            }
        }

        if ( mensaje.getDate() != null )
        {
            Date d = null;
            try
            {
                // The date is first read as milliseconds since the epoch.
                d = new Date( Long.parseLong( mensaje.getDate() ) );
            } catch ( final NumberFormatException nfe )
            {
                // If that fails, it is tried as a text timestamp in UTC, with a 24-hour field.
                final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
                sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                try
                {
                    d = sdf.parse( mensaje.getDate() );
                } catch ( ParseException p )
                {
                    //ignore
                }
            }

            // If neither format parses, the date's own text is shown, such as "Ahora" for a line
            // just sent.
            holder.date.setText( d != null ? Utils.getDayMont( holder.date.getContext(), d ) : mensaje.getDate() );
        }

        if ( mensaje.getText() != null )
        {
            holder.message.setText( mensaje.getText() );
        }
    }

    @Override
    public int getItemCount ()
    {
        return mensajeList.size();
    }

    @Override
    public int getItemViewType ( int position )
    {
        // Client messages map to FROM_CLIENT and all others to FROM_DRIVER, matching the two
        // layouts chosen in onCreateViewHolder.
        Mensaje mensaje = this.mensajeList.get( position );
        if ( mensaje.isFromClient() )
        {
            return Mensaje.FROM_CLIENT;
        } else
        {
            return Mensaje.FROM_DRIVER;
        }
    }
}
