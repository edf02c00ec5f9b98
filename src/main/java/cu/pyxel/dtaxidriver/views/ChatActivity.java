/*
 * Chat screen for one demand, whose id comes in the DEMAND_ID_PARAM extra. Creation binds
 * SubsService, looks up the stored demand and wires the send button when that demand is found. It
 * then loads the history from the web service and clears the demand's unread marker in
 * ActionsCenter. Non-blank text is pushed through the bound service when a client is known and is
 * always posted to the web service; it is added to the list only once the web service succeeds.
 * Incoming lines arrive through messageReceived and are added only when their demand id matches
 * this screen's. Errors are shown as dialogs posted to the UI thread.
 */
package cu.pyxel.dtaxidriver.views;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.apollographql.apollo.exception.ApolloNetworkException;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.MessageListQuery;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.SubsService;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.Owner;
import cu.pyxel.dtaxidriver.views.chat.ChatAdapter;
import cu.pyxel.dtaxidriver.views.chat.ChatMessage;
import cu.pyxel.dtaxidriver.views.chat.Mensaje;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends AppCompatActivity implements SubsService.SubsServiceListener {
    private DemandEntity demandEntity;
    private ActionsCenter actionsCenter;
    private String demandId;

    /**
     * Null until the service connects; sendMessage skips the push while it is null.
     */
    private SubsService.SubsBinder binder;
    private RecyclerView recyclerView;

    private EditText editTextMessage;

    /**
     * Extra key under which callers put the demand id, as ChatListFragment does.
     */
    public static String DEMAND_ID_PARAM = "demandId";
    private ChatAdapter adapter;

    private AlertDialog loadingAlert;

    /**
     * Registers this activity as the service's listener on connect and removes it on disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ChatActivity.this.binder = (SubsService.SubsBinder) binder;
            ChatActivity.this.binder.setBinderListener(ChatActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ChatActivity.this.binder.setBinderListener(null);
        }
    };


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_chat);
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      actionsCenter = ActionsCenter.getTheInstance((DtaxiDriver) getApplicationContext());

      // Bound through the application context; the unbind in onDestroy uses that same context and
      // connection, which the pairing requires.
      getApplicationContext().bindService(new Intent(getApplicationContext(), SubsService.class), mConnection, Context.BIND_AUTO_CREATE);

      createLoadingDialog();

      // Without the extra, nothing loads and the screen stays empty.
      demandId = getIntent().getStringExtra(DEMAND_ID_PARAM);
      if (demandId != null) {
         demandEntity = DemandEntity.mSqlManager.findAsEntity(this, demandId);
         if (demandEntity != null) {
            if (demandEntity.getClient() != null && demandEntity.getClient().getFullName() != null) {
               getSupportActionBar().setTitle(demandEntity.getClient().getFullName());
            }

            // editTextMessage is only found when the demand exists; showMessageIntoChatList clears
            // it for messages not from the client, and those come only from this button.
            editTextMessage = (EditText) findViewById(R.id.edit_text_message);
            editTextMessage.clearComposingText();

            findViewById(R.id.button_send_message).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  String message = editTextMessage.getText().toString();

                  sendMessage(message);
               }
            });
         }

         // Runs even when no stored demand was found, so the history shows although the send
         // button is left unwired.
         loadMessageListFromServer();
         actionsCenter.removeUnreadMessagesForDemand(demandId);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whether or not a connection delivered a binder yet, so that a connection still
        // pending is dropped and does not hand the service this destroyed activity.
        getApplicationContext().unbindService(mConnection);
    }

    /**
     * Offers one retry of a failed send; it is called from a UI-thread runnable because it builds
     * the dialog directly.
     */
    public void showRetryDialogSend(final String text) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ChatActivity.this);
        builder.setMessage("Parece que no tienes conexión")
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The resend waits 500 ms on a Handler of the UI thread, where this click
                        // runs, and resends the same text; the dialog is dismissed at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(text);
                            }
                        }, 500);

                        dialog.dismiss();
                    }
                });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showRetryDialog() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
            builder.setMessage("Para utilizar esta función debes estar conectado")
                    .setPositiveButton("Volver", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           finish();
                           dialog.dismiss();
                       }
                    });

            // Not cancelable, so the only way out is the button, which closes the chat.
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
         }
      });
    }

   private void sendMessage(String text) {
      // Trims first, so whitespace-only input such as three spaces becomes empty and nothing is
      // sent.
      text = text != null ? text.trim() : null;
      if (text != null && !text.isEmpty()) {
          // demandEntity is set whenever the send button was wired; a demand stored without its
          // client has nobody to push the line to, and the web service alone takes it.
          if (binder != null && binder.getService() != null && demandEntity.getClient() != null) {
              binder.getService().sendChatMessage(demandEntity.getClient().getUUId(), demandId, text);
          }
          // A copy that the callbacks can capture, since text itself was reassigned.
          String finalText = text;
          actionsCenter.sendChatMessage(text, demandId, new ActionsCenter.WebServiceCommunicationListener() {
            @Override
            public void onWsError(Exception e, int callerViewId, Object result, int operationId) {

                // A network failure posts the retry dialog, and the information alert below is
                // shown for every error, network ones included.
                if (e instanceof ApolloNetworkException) {
                   runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                         showRetryDialogSend(finalText);
                      }
                   });
                }

                showInformationAlert(e.getMessage());
            }

            @Override
            public void onWsSuccess(Object result, int operationId) {
               // On success the input is cleared and the line is appended as not from the client,
               // stamped Ahora.
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     editTextMessage.getText().clear();
                     showMessageIntoChatList(finalText, false, null, "Ahora");
                  }
               });
            }
         }
         );
      }
   }

    @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       // Every menu item, the home arrow included, acts as back.
       onBackPressed();

       return true;
   }

   /**
    * Appends one message and scrolls to it; adapter and recyclerView exist only after the history
    * load succeeds; a message that comes before that is not shown.
    */
   private void showMessageIntoChatList(String message, boolean fromClient, String profileImageUrl, String date) {
      if (adapter == null)
          return;
      adapter.putMessage(new Mensaje(message, fromClient, profileImageUrl, date));

      if (!fromClient) {
          editTextMessage.getText().clear();
      }
      // Scrolls to the last index, which is the item count minus one.
      recyclerView.scrollToPosition(adapter.getItemCount() - 1);
   }

    private void createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        // Lollipop and later show the progress layout; older versions show a text message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.progress_view);
        } else {
            builder.setMessage("Por favor espere...");
        }
        builder.setCancelable(false);
        loadingAlert = builder.create();
        loadingAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }


    private void loadMessageListFromServer() {
      actionsCenter.getMessageList(demandId, new ActionsCenter.WebServiceCommunicationListener() {
         @Override
         public void onWsError(Exception e, int callerViewId, Object result, int operationId) {
            // A network failure on the history load shows the dialog that closes the screen; any
            // other error only shows its message.
            if (e instanceof ApolloNetworkException) {
                showRetryDialog();
            } else {
                showInformationAlert(e.getMessage());
            }
         }

       @Override
       public void onWsSuccess(Object result, int operationId) {
          runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 List<Mensaje> list = new ArrayList<>();
                 // onWsSuccess for getMessageList is expected to deliver a list of
                 // MessageListQuery.ChatList.
                 List<MessageListQuery.ChatList> tempList = (List<MessageListQuery.ChatList>) result;
                 for (MessageListQuery.ChatList chat : tempList) {
                   // A message counts as from the client when its owner is Owner.CLIENT; the
                   // profile image is left null.
                   Mensaje aux = new Mensaje(chat.message(), Owner.CLIENT.equals(chat.messageOwner()), null, chat.date());
                   list.add(aux);
                 }

              // Each successful load builds a new adapter and sets up the RecyclerView, replacing
              // any earlier list.
              adapter = new ChatAdapter(list);

              recyclerView = (RecyclerView) findViewById(R.id.recycler_view_chat);
              RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ChatActivity.this);
              recyclerView.setLayoutManager(mLayoutManager);
              recyclerView.setItemAnimator(new DefaultItemAnimator());

              recyclerView.setAdapter(adapter);
              recyclerView.scrollToPosition(adapter.getItemCount() - 1);
             }
          });
       }
      });
   }

   public void showInformationAlert(String message) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            AlertDialog mAlert;

            // Lollipop and later use the Material alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               mAlert = new AlertDialog.Builder(ChatActivity.this, android.R.style.Theme_Material_Dialog_Alert).create();
            } else {
               mAlert = new AlertDialog.Builder(ChatActivity.this).create();
            }

            mAlert.setTitle(R.string.dialog_title_information);
            mAlert.setMessage(message);
            mAlert.setIcon(android.R.drawable.ic_dialog_info);
            mAlert.show();
         }
      });
   }

   /**
    * Information messages from the service are shown the same way as web-service errors.
    */
   @Override
   public void showInformationMessage(String messgae) {
      showInformationAlert(messgae);
   }

   /**
    * Left empty: the lost-found notice is ignored on this screen.
    */
   @Override
   public void showLostFoundMessage(String title, String message) {

   }

   @Override
   public void messageReceived(ChatMessage message) {
      // Drops messages that have any missing part or belong to another demand.
      if (message != null && message.getMessageOwner() != null && message.getMessage() != null && message.getDemandId() != null && message.getDemandId().equals(demandId)) {
         // valueOf needs the owner string to match an Owner constant's name exactly.
         Owner owner = Owner.valueOf(message.getMessageOwner());
         showMessageIntoChatList(message.getMessage(), Owner.CLIENT.equals(owner), null, message.getDate());
      }
   }
}
