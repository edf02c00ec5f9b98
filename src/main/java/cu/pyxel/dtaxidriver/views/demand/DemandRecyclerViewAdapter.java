/*
 * Binds each row of a demand cursor to a card showing a day header, time, client, addresses,
 * price, alarm, warning icon and the action buttons that fit the demand's state. onBindViewHolder
 * moves the cursor to the row, turns it into a DemandEntity and reads the extra client columns. It
 * then hands the state string to ViewHolder.setState, which resets and re-enables the buttons
 * before the alarm check runs. Every action button forwards to the OnItemClickListener given to
 * the constructor, while the holder itself handles the warning icon and the expanding or
 * collapsing of the details area. Across binds, the adapter keeps the day last shown at each
 * position, the set of demands with unread messages and the demand to flag as updated.
 */
package cu.pyxel.dtaxidriver.views.demand;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TooltipCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.R;

import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.CanceledType;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.utils.DateConverter;
import cu.pyxel.dtaxidriver.utils.Utils;
import cu.pyxel.dtaxidriver.utils.recyclerview.CursorRecyclerViewAdapter;
import cu.pyxel.dtaxidriver.utils.widgets.CustomImageButton;
import cu.pyxel.dtaxidriver.utils.widgets.ExpandableLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DemandRecyclerViewAdapter extends CursorRecyclerViewAdapter
{
    /**
     * Holds the entity UUIDs of demands that have unread chat messages. It is held by reference,
     * so changes the caller makes show up the next time that row is bound.
     */
    private Set<String> unreadMessagesSet;
    /**
     * Maps an adapter position to the day of the row last bound there. Rows a new cursor changes
     * are bound again, so their entries are brought up to date.
     */
    private Map<Integer, String> dates;
    /**
     * This listener is given to every holder and receives clicks on the action buttons and the
     * warning icon.
     */
    private final OnItemClickListener mClickListener;
    /**
     * The UUID of the single demand whose state label reads ACTUALIZADA!!! instead of its
     * translated state; a null value matches no row.
     */
    private String demandIdUpdated;

    /**
     * Stores the unread set as it is passed in and starts with no day recorded for any position.
     */
    public DemandRecyclerViewAdapter( Context context, CursorRecyclerViewAdapter.OnItemClickListener clickListener, Set<String> unreadMessagesSet )
    {
        super( context );
        this.unreadMessagesSet = unreadMessagesSet;
        this.dates = new HashMap<>();
        mClickListener = clickListener;
    }

    /**
     * All rows share the demand_item layout, so there is a single view type.
     */
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
        View view = inflater.inflate( R.layout.demand_item, parent, false );

        return new ViewHolder( view, mContext, mClickListener );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
    {
        // Any exception during the bind is printed and dropped, so a failing step leaves the later
        // parts of the card as they were for the holder's previous row.
        try
        {
            // The cursor is shared by every bind, so it must be positioned first; the entity and
            // the client columns below are all read from this row.
            mItems.moveToPosition( position );
            final ViewHolder vh = ( ViewHolder ) holder;
            vh.mItem = DemandEntity.mSqlManager.toEntity( mContext, mItems );
            vh.mPosition = position;
            vh.mClientId = mItems.getLong( mItems.getColumnIndex( "_demandClientId" ) );
            final String clientName = mItems.getString( mItems.getColumnIndex( "_clientFullName" ) );
            final String clientPhone = mItems.getString( mItems.getColumnIndex( "_clientPhone" ) );
            // The demand time in epoch milliseconds, used for the header and time texts and for
            // the alarm check further down.
            final long date = vh.mItem.getDate();

            // Uses the default time zone, so the day and the hour follow the device settings.
            final Calendar mCal = new GregorianCalendar();
            mCal.setTimeInMillis( date );

            // Builds the day header text: the day is padded to two digits (5 becomes 05, while 12
            // stays 12), followed by the month name from DateConverter and the year.
            final String fecha = String.format("%s de %s de %s",
                    mCal.get( Calendar.DAY_OF_MONTH ) < 10 ? "0" + mCal.get( Calendar.DAY_OF_MONTH ) : mCal.get( Calendar.DAY_OF_MONTH ),
                    DateConverter.getMonthString( mCal.get( Calendar.MONTH ) ),
                    mCal.get( Calendar.YEAR )
            );
            // A row shows the header when it is the first row or the row above it, as last bound,
            // falls on another day. This keeps the header on the first row of each day whatever
            // cursor came before.
            if ( position == 0 || !fecha.equals( dates.get( position - 1 ) ) )
            {
                vh.mDate.setText( fecha );
                vh.mDate.setVisibility( View.VISIBLE );
                //if is demand from other day, mark as default date pattern; else dont show this date
            } else
            {
                vh.mDate.setVisibility( View.GONE );
            }
            // Recorded after the comparison, so the next position compares against this row's day
            // and never against its own.
            dates.put( position, fecha );

            // Builds a twelve-hour time. Calendar.HOUR runs from 0 to 11, so 0 is shown as 12, and
            // the hour and minute are padded to two digits. For example, 00:05 gives 12:05 AM and
            // 21:07 gives 09:07 PM.
            final String hora = String.format("%s:%s %s"
                    , ( mCal.get( Calendar.HOUR ) < 1 ) ? 12 : ( mCal.get( Calendar.HOUR ) < 10 ) ? "0" + mCal.get( Calendar.HOUR ) : mCal.get( Calendar.HOUR )
                    , ( mCal.get( Calendar.MINUTE ) < 10 ) ? "0" + mCal.get( Calendar.MINUTE ) : mCal.get( Calendar.MINUTE )//minuto
                    , ( mCal.get( Calendar.AM_PM ) < 1 ) ? "AM" : "PM"
            );

            vh.mTime.setText( hora );

            vh.mClientName.setText( clientName );

            // One listener serves all the action buttons. It passes the holder and the clicked
            // view, so the receiver tells the buttons apart by view and reads the demand from
            // vh.mItem.
            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    vh.mClickListener.onCursorRecyclerViewItemClick( vh, v );
                }
            };

            vh.mAcceptButton.setOnClickListener( clickListener );
            vh.mStartButton.setOnClickListener( clickListener );
            vh.mRejectButton.setOnClickListener( clickListener );
            vh.mChatButton.setOnClickListener( clickListener );
            vh.mCallButton.setOnClickListener( clickListener );
            vh.mMapButton.setOnClickListener( clickListener );
            vh.mPickupButton.setOnClickListener( clickListener );
            vh.mRejectAcceptedButton.setOnClickListener( clickListener );
            // The warning icon goes to the holder's own onClick, which turns it into a
            // CanceledType.
            vh.demandIcon.setOnClickListener( vh );
            vh.mSetAlarmButton.setOnClickListener( clickListener );

            // setState both stores the state in vh.mState and lays out the buttons; the alarm
            // check further down reads vh.mState, so it must come after this step.
            final String demandState = vh.mItem.getState();
            if ( demandState != null )
            {
                vh.mDemandState.setTypeface( Utils.getRobotoTypeface( mContext ) );
                vh.mDemandState.setText( Variables.getStateTranslated( demandState ) );

                vh.setState( demandState );
                vh.mDemandState.setVisibility( View.VISIBLE );

                // Overrides the translated text set just above, for the demand last passed to
                // setDemandUpdated.
                if ( vh.mItem.getUUId().equals( demandIdUpdated ) )
                {
                    vh.mDemandState.setText( "ACTUALIZADA!!!" );
                }
            }
            // The phone block shows only when there is a number and the demand is in neither the
            // PENDING nor the SENDED state; a null or empty number always hides it.
            if ( clientPhone != null && !clientPhone.isEmpty() )
            {
                vh.mClientPhone.setText( clientPhone );
                if ( !DemandState.PENDING.rawValue().equals( demandState ) && !DemandState.SENDED.rawValue().equals( demandState ) )
                {
                    vh.mClientPhoneBlock.setVisibility( View.VISIBLE );
                } else
                {
                    vh.mClientPhoneBlock.setVisibility( View.GONE );
                }
            } else
            {
                vh.mClientPhoneBlock.setVisibility( View.GONE );
            }

            vh.mAddressFrom.setText( vh.mItem.getStartAddress() );
            vh.mAddressTo.setText( vh.mItem.getFinishAddress() );
            // The destination follows the same rule as the phone and stays hidden while the demand
            // is PENDING or SENDED.
            if ( !DemandState.PENDING.rawValue().equals( demandState ) && !DemandState.SENDED.rawValue().equals( demandState ) )
            {
                vh.mDestinyBlock.setVisibility( View.VISIBLE );
            } else
            {
                vh.mDestinyBlock.setVisibility( View.GONE );
            }

            final String annotation = vh.mItem.getAnnotations();
            // TextUtils.isEmpty treats null and an empty string alike, and both hide the
            // annotation block.
            if ( !TextUtils.isEmpty( annotation ) )
            {
                vh.mAnnotation.setText( annotation );
                vh.mAnnotationBlock.setVisibility( View.VISIBLE );
            } else
            {
                vh.mAnnotationBlock.setVisibility( View.GONE );
            }

            final long alarm = vh.mItem.getAlarm();
            // A positive alarm shows the clock icon and the value followed by an apostrophe, so 15
            // becomes 15'. Zero or less shows the add-alarm icon and clears the text, so a reused
            // holder does not keep the old value.
            if ( alarm > 0 )
            {
                Log.i( "@@@@@@@@@@@@@@@@", "No Empty alarm" );
                vh.mSetAlarmButton.setSrcCompat( R.drawable.ic_time_icon );
                vh.mAlarmTime.setText( String.valueOf( alarm ) + "'" );
            } else
            {
                Log.i( "@@@@@@@@@@@@@@@@", "Empty alarm" );
                vh.mSetAlarmButton.setSrcCompat( R.drawable.ic_add_alarm_icon );
                vh.mAlarmTime.setText( "" );
            }

            // checkState has already hidden the alarm controls and shown the button only for
            // ACCEPTED. For ASSIGNED or ACCEPTED, both controls are shown while the demand time is
            // still ahead and hidden once it has passed. Other states keep what checkState set.
            if ( vh.mState.contentEquals( DemandState.ASSIGNED.toString() ) || vh.mState.contentEquals( DemandState.ACCEPTED.toString() ) )
            {
                if ( date > new Date().getTime() )
                {
                    vh.mSetAlarmButton.setVisibility( View.VISIBLE );
                    vh.mAlarmTime.setVisibility( View.VISIBLE );
                } else
                {
                    vh.mSetAlarmButton.setVisibility( View.GONE );
                    vh.mAlarmTime.setVisibility( View.GONE );
                }
            }

            // A price of zero or less hides the price text.
            if ( vh.mItem.getPrice() > 0 )
            {
                vh.mPrice.setText( "$ " + vh.mItem.getPrice() + " CUC" );
                vh.mPrice.setVisibility( View.VISIBLE );
            } else
            {
                vh.mPrice.setVisibility( View.GONE );
            }


            final String dDemandAnotation = vh.mItem.getDriverAnnotations();
            // equalsIgnoreCase returns false for a null argument, so a demand without driver
            // annotations hides the icon. A suspect client gets the warning image and a danger
            // zone gets the danger mark, each with its own tooltip.
            if ( CanceledType.CLIENT_SUSPECT.rawValue().equalsIgnoreCase( dDemandAnotation ) )
            {
                vh.demandIcon.setImageResource( R.drawable.ic_warning_demand );
                vh.demandIcon.setVisibility( View.VISIBLE );
                TooltipCompat.setTooltipText( vh.demandIcon, mContext.getText( R.string.client_suspect ) );
            } else if ( CanceledType.DANGEROUS_ZONE.rawValue().equalsIgnoreCase( dDemandAnotation ) )
            {
                vh.demandIcon.setImageResource( R.drawable.ic_danger_wighlights );
                vh.demandIcon.setVisibility( View.VISIBLE );
                TooltipCompat.setTooltipText( vh.demandIcon, mContext.getText( R.string.dangerous_zone ) );
            } else
            {
                vh.demandIcon.setVisibility( View.GONE );
            }


            // INVISIBLE rather than GONE keeps the icon's space, so the card layout does not shift
            // when the unread state changes.
            final String entityUUID = mItems.getString( mItems.getColumnIndex( "_entityUUId" ) );
            vh.unreadMessageIcon.setVisibility( unreadMessagesSet.contains( entityUUID ) ? View.VISIBLE : View.INVISIBLE );

        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void swapCursor( Cursor cursor )
    {
        super.swapCursor( cursor );
    }

    /**
     * Only stores the id; the row text changes when the adapter next binds that row.
     */
    public void setDemandUpdated(final String demandIdUpdated)
    {
        this.demandIdUpdated = demandIdUpdated;
    }

    /**
     * Holds the views of one demand card. checkState lays out the state-dependent buttons, and
     * clicks on the card, the details button and the warning icon arrive at onClick.
     */
    public static class ViewHolder extends CursorRecyclerViewAdapter.ViewHolder implements View.OnClickListener
    {
        public DemandEntity mItem;
        private final TextView mDate;
        private final TextView mTime;
        private final TextView mClientName;
        public final TextView mClientPhone;
        private final TextView mAddressFrom;
        private final TextView mAddressTo;
        private final TextView mAnnotation;
        private final TextView mPrice;
        private final TextView mDemandState;
        private final TextView detailsButtonText;
        /**
         * The last state passed to setState. It starts empty, in which case checkState only resets
         * the controls.
         */
        public String mState;
        public long mClientId;
        public final LinearLayout mCardView;
        private final RelativeLayout mAnnotationBlock;
        private final RelativeLayout mDestinyBlock;
        private final RelativeLayout mClientPhoneBlock;
        public final Button mAcceptButton;
        public final LinearLayout mStartReject;
        public final Button mStartButton;
        public final Button mRejectButton;
        public final LinearLayout mCallPickup;
        public final View mChatButton;
        public final View mCallButton;
        public final View mMapButton;
        public final Button mPickupButton;
        public final Button mRejectAcceptedButton;
        public final LinearLayout mBrand;
        public final CustomImageButton mSetAlarmButton;
        public final TextView mAlarmTime;
        private RelativeLayout detailsButton;
        private final ImageView moreInfoIcon, demandIcon, unreadMessageIcon;
        private final ExpandableLayout hidenArea;

        /**
         * mClickListener, mContext and mView come from the base holder. The card and the details
         * button are both wired to this holder, so either one toggles the hidden area.
         */
        public ViewHolder( View v, Context context, OnItemClickListener listener )
        {
            super( v );
            mClickListener = listener;
            mContext = context;
            mState = "";

            mCardView = mView.findViewById( R.id.layout_demand_card_view );
            mCardView.setOnClickListener( this );

            mDate = mView.findViewById( R.id.date );
            mTime = mView.findViewById( R.id.time );
            mAddressTo = mView.findViewById( R.id.address_to );
            mAddressFrom = mView.findViewById( R.id.address_from );
            mAnnotationBlock = mView.findViewById( R.id.annotation_block );
            mAnnotation = mView.findViewById( R.id.annotation );
            mClientPhone = mView.findViewById( R.id.phone_number );
            mClientPhoneBlock = mView.findViewById( R.id.phone_block );
            mDestinyBlock = mView.findViewById( R.id.destiny_block );
            mClientName = mView.findViewById( R.id.client_name );
            mDemandState = mView.findViewById( R.id.demand_state );
            mPrice = mView.findViewById( R.id.price );
            hidenArea = mView.findViewById( R.id.hiden_area );
            demandIcon = mView.findViewById( R.id.demand_icon );

            detailsButton = mView.findViewById( R.id.layout_details_button );
            detailsButton.setOnClickListener( this );

            moreInfoIcon = mView.findViewById( R.id.icon_details_button );
            detailsButtonText = mView.findViewById( R.id.text_details_button );

            mAcceptButton = mView.findViewById( R.id.button_accept_demand );
            mStartReject = mView.findViewById( R.id.layout_start_reject );
            mStartButton = mView.findViewById( R.id.button_start_demand );
            mRejectButton = mView.findViewById( R.id.button_reject_demand );
            mCallPickup = mView.findViewById( R.id.layout_call_pickup );

            mChatButton = mView.findViewById( R.id.button_chat );
            mCallButton = mView.findViewById( R.id.button_call );
            mMapButton = mView.findViewById( R.id.button_map );

            mPickupButton = mView.findViewById( R.id.button_pickup_demand );
            mRejectAcceptedButton = mView.findViewById( R.id.button_reject_accepted_demand );

            mBrand = mView.findViewById( R.id.layout_brand );
            mSetAlarmButton = mView.findViewById( R.id.button_set_alarm );
            mAlarmTime = mView.findViewById( R.id.alarm_time );

            // The brand strip starts hidden; checkState shows it only for IN_COURSE.
            mBrand.setVisibility( View.INVISIBLE );

            unreadMessageIcon = mView.findViewById( R.id.unread_message_icon );
        }

        /**
         * First resets the controls that vary by state, so a holder reused from another row shows
         * nothing left over, then turns on the ones the current state needs. The chat, call and
         * map buttons are not part of the reset; each non-empty state sets them itself.
         */
        private void checkState()
        {
            mBrand.setVisibility( View.INVISIBLE );
            mAcceptButton.setVisibility( View.GONE );
            mCallPickup.setVisibility( View.GONE );
            mStartReject.setVisibility( View.GONE );
            mRejectAcceptedButton.setClickable( true );
            mRejectAcceptedButton.setTextColor( mContext.getResources().getColor( R.color.red ) );
            mPickupButton.setClickable( true );
            mPickupButton.setTextColor( mContext.getResources().getColor( R.color.green ) );
            mSetAlarmButton.setVisibility( View.GONE );
            mAlarmTime.setVisibility( View.GONE );

            // An empty state stops after the reset and leaves the label colour unchanged.
            if ( !TextUtils.isEmpty( mState ) )
            {
                // ACCEPTED shows the start and reject row, the alarm button and the contact
                // buttons, with a blue label.
                if ( mState.contentEquals( DemandState.ACCEPTED.toString() ) )
                {
                    mSetAlarmButton.setVisibility( View.VISIBLE );

                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.blue ) );

                    mStartReject.setVisibility( View.VISIBLE );

                    mChatButton.setVisibility( View.VISIBLE );
                    mCallButton.setVisibility( View.VISIBLE );
                    mMapButton.setVisibility( View.VISIBLE );

                } else if ( mState.contentEquals( DemandState.ASSIGNED.toString() ) )
                {
                    // ASSIGNED shows the call and pickup row with a red label, but its reject
                    // button is greyed out and not clickable.
                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.red ) );
                    mCallPickup.setVisibility( View.VISIBLE );

                    mRejectAcceptedButton.setClickable( false );

                    mChatButton.setVisibility( View.VISIBLE );
                    mCallButton.setVisibility( View.VISIBLE );
                    mMapButton.setVisibility( View.VISIBLE );

                    mRejectAcceptedButton.setTextColor( mContext.getResources().getColor( R.color.gray_translate ) );
                } else if ( mState.contentEquals( DemandState.STARTED.toString() ) )
                {
                    // STARTED shows the call and pickup row with both buttons active and a green
                    // label.
                    mCallPickup.setVisibility( View.VISIBLE );
                    mChatButton.setVisibility( View.VISIBLE );
                    mCallButton.setVisibility( View.VISIBLE );
                    mMapButton.setVisibility( View.VISIBLE );

                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.green ) );
                } else if ( mState.contentEquals( DemandState.IN_COURSE.toString() ) )
                {
                    // IN_COURSE shows the brand strip and the call and pickup row, with the pickup
                    // button greyed out and not clickable.
                    mBrand.setVisibility( View.VISIBLE );
                    mChatButton.setVisibility( View.VISIBLE );
                    mCallButton.setVisibility( View.VISIBLE );
                    mMapButton.setVisibility( View.VISIBLE );
                    mCallPickup.setVisibility( View.VISIBLE );
                    mPickupButton.setClickable( false );
                    mPickupButton.setTextColor( mContext.getResources().getColor( R.color.gray_translate ) );

                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.green ) );
                } else if ( mState.contentEquals( DemandState.FINISHED.toString() ) )
                {
                    // FINISHED hides every contact button and shows a light grey label.
                    mChatButton.setVisibility( View.GONE );
                    mCallButton.setVisibility( View.GONE );
                    mMapButton.setVisibility( View.GONE );

                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.light_gray ) );
                } else
                {
                    // Any other non-empty state shows only the accept button and hides the contact
                    // buttons.
                    mAcceptButton.setVisibility( View.VISIBLE );

                    mChatButton.setVisibility( View.GONE );
                    mCallButton.setVisibility( View.GONE );
                    mMapButton.setVisibility( View.GONE );

                    mDemandState.setTextColor( mContext.getResources().getColor( R.color.light_gray ) );
                }
            }
        }

        /**
         * Must be called on each bind so the buttons follow the row's state; it stores the state
         * and reapplies the layout at once.
         */
        public void setState( String state )
        {
            mState = state;
            checkState();
        }

        @Override
        public void onClick( View v )
        {
            // The warning icon reports which of the two annotation types the demand carries; an
            // annotation matching neither type sends nothing.
            if ( v != null )
            {
                if ( v.equals( demandIcon ) )
                {
                    if ( mItem.getDriverAnnotations().equalsIgnoreCase( CanceledType.CLIENT_SUSPECT.rawValue() ) )
                    {
                        mClickListener.onDemandIconClick( CanceledType.CLIENT_SUSPECT );
                    } else if ( mItem.getDriverAnnotations().equalsIgnoreCase( CanceledType.DANGEROUS_ZONE.rawValue() ) )
                    {
                        mClickListener.onDemandIconClick( CanceledType.DANGEROUS_ZONE );
                    }
                } else if ( v.equals( detailsButton ) || v.equals( mCardView ) )
                {
                    // Toggles the details area and flips the button label and arrow to match. The
                    // expanded state lives in the holder's layout, not in the row data.
                    if ( hidenArea.isCollapsed() )
                    {
                        hidenArea.expand();
                        detailsButtonText.setText( R.string.hiden_info );
                        moreInfoIcon.setImageResource( R.drawable.ic_arrow_up );
                    } else
                    {
                        hidenArea.collapse();
                        detailsButtonText.setText( R.string.view_details );
                        moreInfoIcon.setImageResource( R.drawable.ic_arrow_down );
                    }
                }
            }
        }
    }
}
