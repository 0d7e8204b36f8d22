package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitanix.dimelosdk.Models.Attachment;
import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.Models.SourceInfo;
import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.AnimationHelpers.MitanixChatAnimatorHelper;
import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.helpers.RetainedFragment;
import com.mitanix.dimelosdk.helpers.attachments.AttachmentsState;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.dimelosdk.utilities.CursorRecyclerViewAdapter;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.mitanix.dimelosdk.utilities.MitanixTaskDelayer;
import com.mitanix.dimelosdk.utilities.DividerItemDecoration;
import com.mitanix.dimelosdk.utilities.DrawableGenerator;
import com.mitanix.dimelosdk.utilities.GalleryCursorAdapter;
import com.mitanix.dimelosdk.utilities.GalleryLoader;
import com.mitanix.dimelosdk.utilities.ShareDocTask;
import com.google.android.gms.maps.MapsInitializer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Chat extends Fragment implements FileCallable {

  private static final int MESSAGE_LIMIT = 20;

  private static final int GALLERY_ACTIVITY_REQUEST = 2;
  private static final int PLACE_PICKER_REQUEST = 3;
  private static final int PHOTO_CAMERA_ACTIVITY_REQUEST = 4;
  private static final int DIALOG_REQUEST = 5;

  /**
   * Bundle key for an attachment file name.
   */
  public static final String FILE_NAME_ARG = "fileName";

  public static final String NAVIGATION_BAR_ITEM_TINT_COLOR = "navigationBarItemTintColor";
  public static final String NAVIGATION_BAR_TITLE_COLOR = "navigationBarTitleColor";
  public static final String NAVIGATION_BAR_TITLE_FONT = "navigationBarTitleFont";

  /**
   * Internal SDK instance holding the data manager
   */
  private Mitanix.MitanixInternal mApiInstance;

  /**
   * Message list RecyclerView
   */
  private RecyclerView mMessagesRecyclerView;

  /**
   * Gallery images list RecyclerView
   */
  private RecyclerView mGalleryRecyclerView;

  /**
   * Message list Layout Manager
   */
  private LinearLayoutManager mMessagesLayoutManager;

  /**
   * Message list Adapter
   */
  private RecyclerView.Adapter mMessagesAdapter;

  /**
   * Whether an attachment view is currently being opened
   */
  private static Boolean attachmentViewOpened = false;

  private ProgressDialog dialog;

  private EditText mMessageField;

  /**
   * Whether the send button is currently shown with its enabled color.
   */
  private boolean isColored = false;

  private MitanixTaskDelayer polling;

  private GalleryLoader mGalleryLoader;

  private ArrayList<String> mSelectedGalleryImages;

  private boolean mKeepMessageListPosition;
  /**
   * State that contains position in the list
   */
  private Parcelable messageListState;

  Handler markMessagesHandler;
  Runnable markMessagesRunnable;

  /**
   * The customization object used at creation time or {@code null} if the default one is used.
   */
  private Customization mCustomization;

  private static Integer m_original_layout_height = null;
    /**
     * Listener for the location attachment option. This listener starts the attachment selection activity.
     * <p/>
     */
  private final View.OnClickListener openMyLocationListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.LOCATION)) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
        extras.putInt("param", 2);
        intent.putExtras(extras);
        Chat.this.startActivityForResultTakingCareOfParent
            (intent, PLACE_PICKER_REQUEST);
        restoreChatState();
      }
    }
  };

  /**
   * Listener for the photo camera attachment option. This listener starts the attachment selection activity.
   */
  private final View.OnClickListener openPhotoCameraListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (MitanixPermission.askPermission(Chat.this, MitanixPermission.Permission.CAMERA)) {
        Bundle extras = new Bundle();
        extras.putInt("param", 0);
        Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
        intent.putExtras(extras);
        Chat.this.startActivityForResultTakingCareOfParent(intent, PHOTO_CAMERA_ACTIVITY_REQUEST);
        restoreChatState();
      }
    }
  };

  /**
   * Listener for the photo gallery attachment option. This listener starts the attachment selection activity.
   */
  private final View.OnClickListener openGalleryListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Bundle extras = new Bundle();
      Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
      extras.putInt("param", 1);
      intent.putExtras(extras);
      Chat.this.startActivityForResultTakingCareOfParent(intent, GALLERY_ACTIVITY_REQUEST);
      restoreChatState();
    }
  };

  /**
   * Listener for the send attachment button. It deploys the attachment selector.
   */
  private final View.OnClickListener toggleAttachmentListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (getView() == null)
          {
              return;
          }

      View footer = getView().findViewById(R.id.footer);
      if (footer.getTranslationY() != 0) {
        closeKeyboard();
        showFooter(footer);
        setupAttachmentSelectionToolbarButtons(getView());
      } else {
        hideFooter(footer);
      }
    }
  };

  /**
   * Listener for the send message button. This listener prevents us to send an empty message (in which case, nothing
   * occurs)
   */
  private final View.OnClickListener sendMessageListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      //If Message box is not empty
      if (!mMessageField.getText().toString().replaceAll("\\r|\\n", "").trim().equals("")) {
          String content = null;

          // call the listener
          Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
          if (listener != null) {
              listener.mitanixChatDidSendMessage();
          }

          // First we deal with converting between UTF-8 and Unicode.
          try {
              content = new String(mMessageField.getText().toString().getBytes(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
          }

          //clean the Msg box
          mMessageField.setText("");

          //send the message
          mApiInstance.dataManager.addMessage(content, sendMessageCallback);
          mApiInstance.dataManager.getUserDatas().removeLocalDraft();
      }
      if (!mSelectedGalleryImages.isEmpty()) {
          String path = mSelectedGalleryImages.get(0);

          Bitmap bmp = BitmapHelper.getBitmap(path);
          unselectGalleryImages();
          byte[] bitmapBytes = BitmapHelper.getBytes(path);

          if (bmp == null) {
              DimeLog.d("Cannot sendMessage: No image found for path: " + path);
          }
          else {
              hideFooterIfNeeded();
              mApiInstance.dataManager.addMessage(new ImageData(bmp, bitmapBytes), path, sendMessageCallback);
          }
      }
    }
  };

  /**
   * Listener for the swipe refreshing action. This listener call for more older messages.
   */
  private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      requestOldMessages(MESSAGE_LIMIT);
    }
  };

  /**
   * Observer for source info changes, used to refresh the welcome message.
   */
  private final SourceInfo.SourceInfoObserver sourceInfoObserver = new SourceInfo.SourceInfoObserver() {
    @Override
    public void onWelcomeMessageChanged(String welcomeMessage) {
      toggleWelcomeMessage(true);
    }
  };

  private final RecyclerView.AdapterDataObserver messageObservable = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
          mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
          mMessagesAdapter.notifyDataSetChanged();

          if (!mKeepMessageListPosition && mMessagesAdapter.getItemCount() > 0) {
            int scrollPosition = mMessagesAdapter.getItemCount() - 1;
            mMessagesRecyclerView.scrollToPosition(scrollPosition);

            Message message = mApiInstance.dataManager.getMessagesList().get(scrollPosition);
            if (message.hasAttachments() || message.hasLocation()) {
              View v = mMessagesLayoutManager.findViewByPosition(scrollPosition);
              if (v == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                  public void run() {
                    if (mMessagesRecyclerView != null) {
                      mMessagesRecyclerView.scrollBy(0, 100);
                    }
                  }
                }, 50);
              } else {
                mMessagesRecyclerView.scrollBy(0, v.getHeight() / 2);
              }
            }
          }

          mKeepMessageListPosition = false;
        }
      };
      run(updateRunnable, true);
      toggleWelcomeMessage(false);
    }

    @Override
    public void onItemRangeChanged(final int positionStart, final int itemCount) {
      final int scrollPosition = mMessagesAdapter.getItemCount() - 1;

      Runnable updateRunnable;

      if (itemCount == 1) {
        updateRunnable = new Runnable() {
          @Override
          public void run() {
            mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);

            if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
              mMessagesRecyclerView.scrollToPosition(scrollPosition);

              Message message = mApiInstance.dataManager.getMessagesList().get(scrollPosition);
              if (message.hasAttachments() || message.hasLocation()) {
                View lastItemView = mMessagesLayoutManager.findViewByPosition(scrollPosition);
                int offset = lastItemView == null ? 0 : lastItemView.getHeight();
                mMessagesRecyclerView.scrollBy(0, offset / 2);
              }
            }
          }
        };
      } else {
        updateRunnable = new Runnable() {
          @Override
          public void run() {
            mMessagesAdapter.notifyItemRangeChanged(positionStart, itemCount);

            if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
              View lastItemView = mMessagesLayoutManager.findViewByPosition(scrollPosition);
              int offset = (lastItemView == null) ? 0 : lastItemView.getHeight();
              mMessagesLayoutManager.scrollToPositionWithOffset(scrollPosition, offset);
            }
          }
        };
      }
      run(updateRunnable, true);
      toggleWelcomeMessage(false);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      if (getArguments() == null)
          {
              processOnItemRangeInserted(positionStart, itemCount);
              toggleWelcomeMessage(false);
          }
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      processOnItemRangeRemoved(positionStart, itemCount);
      toggleWelcomeMessage(false);
    }

    @Override
    public void onItemRangeMoved(final int fromPosition, final int toPosition, int itemCount) {
      Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
          mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
          mMessagesAdapter.notifyItemMoved(fromPosition, toPosition);
          mMessagesAdapter.notifyItemChanged(toPosition);
        }
      };
      run(updateRunnable, false);
      toggleWelcomeMessage(false);
    }
  };

  private final DataManager.MessageViewUpdaterCallback requestMissedMessageCallback =
      new DataManager.MessageViewUpdaterCallback() {
        @Override
        public void onStartWaiting() {
        }

        @Override
        public void onPreExecute() {
          Mitanix.getInstance().preventNotificationConsumption();
        }

        @Override
        public void onSuccess(List<Message> lastMessages, long lastTimeCall, long requestBeforeDate,
            boolean hasMoreMessages) {
          if (isChatDestroyed()) {
            return;
          }

          toggleWelcomeMessage(false);

          // We still have messages to retrieve, since our last message is not the server one we last got
          if (mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0 &&
              hasMoreMessages &&
              lastMessages != null &&
              !lastMessages.isEmpty()) {
            requestMessagesBetween(lastTimeCall, lastMessages.get(0).date, MESSAGE_LIMIT);
            return;
          }

          if (!mApiInstance.dataManager.getMessages().isEmpty() &&
              getParentFragment() != null &&
              mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0 &&
              isChatVisible()) {
            mApiInstance.dataManager.markMessagesAsRead();
          }

          Mitanix.getInstance().allowNotificationConsumption();

          startRefreshMessageTask();
        }

        @Override
        public void onError(MitanixConnection.MitanixError error) {
          if (isChatDestroyed()) {
            return;
          }

          Mitanix.getInstance().allowNotificationConsumption();

          startRefreshMessageTask();
        }
      };

  private final DataManager.MessageViewUpdaterCallback requestMessageCallback = new DataManager.MessageViewUpdaterCallback() {
    @Override
    public void onStartWaiting() {
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onSuccess(List<Message> lastMessages, long lastTimeCall, long requestBeforeDate,
        boolean hasMoreMessages) {
      if (isChatDestroyed()) {
        return;
      }

      toggleWelcomeMessage(false);
      startRefreshMessageTask();
    }

    @Override
    public void onError(MitanixConnection.MitanixError error) {
      if (isChatDestroyed()) {
        return;
      }

      startRefreshMessageTask();
    }
  };

  // Callback for sending of messages
  private final DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback =
    new DataManager.AddMessageViewUpdaterCallback<Void>() {
      @Override
      public void onTaskStartWaiting() {
      }

      @Override
      public void onPreExecute() {
        polling.preventFutureTasks();
      }

      @Override
      public void onSuccess(Void result) {
        if (getActivity() != null) {
          requestMissedMessages();
        }
        if (polling != null) {
          polling.allowFutureTasks();
        }
      }

      @Override
      public void onError(Message message, MitanixConnection.MitanixError error) {
        requestMissedMessages();
        if (polling != null) {
          polling.allowFutureTasks();
        }

        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
        if (listener != null) {
          listener.mitanixChatMessageSendFail(error);
        }
      }
    };

  @Override
  public void onCompleted(Uri tempUri) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setData(tempUri);
      intent.putExtra(Intent.EXTRA_STREAM, tempUri);

      startActivityForResultTakingCareOfParent(intent, DIALOG_REQUEST);
  }

  private void dealWithRetainedFragment() {
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    RetainedFragment dataFragment =
      (RetainedFragment) fragmentManager.findFragmentByTag("mitanix_internal_retained_fragment");

    // first time
    if (dataFragment == null) {
      dataFragment = new RetainedFragment();
      fragmentManager.beginTransaction().add(dataFragment, "mitanix_internal_retained_fragment")
        .commitAllowingStateLoss();
    }

    if (dataFragment.getData() == null) {
        Mitanix mitanix = Mitanix.getInstancePrivate(getActivity());
        dataFragment.setData(mitanix.mMitanixInternal);
    }

    mApiInstance = (Mitanix.MitanixInternal) dataFragment.getData();
  }

  boolean isChatVisible() {
    boolean fragmentResume;
    boolean fragmentVisible;

    if (getParentFragment() == null) { // the chat is not nested in another fragment
      fragmentResume = getUserVisibleHint();
      fragmentVisible = isVisible();
    } else {
      fragmentResume = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
      fragmentVisible = isVisible() && getParentFragment().isVisible();
    }

      return fragmentVisible && fragmentResume;
    }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    dealWithRetainedFragment();
    // We start the polling
    if (polling == null)
        {
            polling = new MitanixTaskDelayer(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Mitanix.getInstance().unRegisterChat(Chat.this, "onCreate");
                    }
                    if (isChatVisible())
                {
                    requestMissedMessages();
                }
                else
                {
                    startRefreshMessageTask();
                }
            }
        });
    }

    if (mApiInstance != null && mApiInstance.dataManager != null) {
        mApiInstance.dataManager.takeCareOfMessagesWaitingForSync();
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mMessagesLayoutManager != null && mMessagesAdapter != null) {
      if (mMessagesLayoutManager.findLastCompletelyVisibleItemPosition() !=
        (mMessagesAdapter.getItemCount() - 1)) {
          outState.putParcelable("mitanix_chat_scroll_position",
              mMessagesLayoutManager.onSaveInstanceState());
      }
    }
  }

  void toggleSendButtonImageViewColor() {
      if (getView() == null)
      {
          return;
      }

      final int messageFieldLength = mMessageField.getText().length();
      final View sendButton = getView().findViewById(R.id.mitanix_send_button);
      final ImageView sendButtonImageView = getView().findViewById(R.id.mitanix_send_button_image_view);

      final View sendButtonAttachmentImageView = getView().findViewById(R.id.mitanix_send_attachment_image_view_placeholder);

      if (mSelectedGalleryImages.size() > 0) {
          if (!isColored) {
              MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                  @Override
                  public void run() {
                      setEnabledColorButton(sendButtonImageView, R.drawable.mitanix_send_button);
                      if (sendButtonAttachmentImageView.getVisibility() == View.INVISIBLE) {
                          MitanixChatAnimatorHelper.scaleShow(sendButtonAttachmentImageView);
                      }
                  }
              });
              isColored = true;
          } else if (sendButtonAttachmentImageView.getVisibility() == View.INVISIBLE) {
              MitanixChatAnimatorHelper.scaleShow(sendButtonAttachmentImageView);
          }
      } else if (mSelectedGalleryImages.size() == 0) {
          if (sendButtonAttachmentImageView.getVisibility() == View.VISIBLE) {
              MitanixChatAnimatorHelper.scaleHide(sendButtonAttachmentImageView);
          }

          if (messageFieldLength > 0) {
              if (!isColored) {
                  MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                      @Override
                      public void run() {
                          setEnabledColorButton(sendButtonImageView, R.drawable.mitanix_send_button);
                      }
                  });

                  isColored = true;
              }
          } else if (isColored) {
              MitanixChatAnimatorHelper.scaleHideAndShow(sendButton, new Runnable() {
                  @Override
                  public void run() {
                      sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                              sendButtonImageView.getContext(),
                              R.drawable.mitanix_send_button,
                              getCustomization().sendButtonDisabledColor));
                  }
              });
              isColored = false;
          }
      }
  }

    private void setEnabledColorButton(ImageView sendButtonImageView, int drawableId) {
        if (getCustomization().sendButtonEnabledColor == Customization.NO_COLOR) {
            int sendEnabledButtonColorId = getResources().getIdentifier( "mitanix_send_button_enabled_color", "color", getContext().getPackageName());
            if (sendEnabledButtonColorId != 0) {
                sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(sendButtonImageView.getContext(), drawableId, sendEnabledButtonColorId));
            } else {
                sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawable(sendButtonImageView.getContext(), drawableId));
            }
        } else {
            sendButtonImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(sendButtonImageView.getContext(), drawableId, getCustomization().sendButtonEnabledColor));
        }
    }

    @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
    if (listener != null) {
      listener.onOpen(Mitanix.getInstance());
    }

    return inflater.inflate(R.layout.mitanix_chat_view, container, false);
  }

  private void setupAttachmentSelectionToolbar(View view) {
      View attachmentImageView = view.findViewById(R.id.mitanix_attachment_image_view);

      if (AttachmentsState.isAttachmentsEnabled(view.getContext())) {
          attachmentImageView.setOnClickListener(toggleAttachmentListener);
      } else {
          attachmentImageView.setVisibility(View.GONE);
      }
  }

    private void setupAttachmentSelectionToolbarButtons(View view) {
      boolean galleryEnable;
      boolean photoCameraEnable;
      boolean myLocationEnable;

      if (AttachmentsState.isLibraryAttachmentEnabled() && MitanixPermission.askPermission(this, MitanixPermission.Permission.WRITE_EXTERNAL_STORAGE)) {
          galleryEnable = true;
      }
      else {
          galleryEnable = false;
      }
      photoCameraEnable = AttachmentsState.isCameraAttachmentEnabled(view.getContext());
      myLocationEnable = AttachmentsState.isLocationAttachmentEnabled(view.getContext());

      toggleAttachmentOptionIfEnabled(view, R.id.open_gallery_fab, galleryEnable, openGalleryListener);
      toggleAttachmentOptionIfEnabled(view, R.id.gallery_image_view, galleryEnable, openGalleryListener);
      toggleAttachmentOptionIfEnabled(view, R.id.photo_camera_image_view, photoCameraEnable, openPhotoCameraListener);
      toggleAttachmentOptionIfEnabled(view, R.id.my_location_image_view, myLocationEnable, openMyLocationListener);

      toggleGalleryView(view, galleryEnable);
    }

    private void toggleGalleryView(View view, boolean galleryEnabled) {
        View galleryView = view.findViewById(R.id.footer);
        ViewGroup.LayoutParams layoutParams = galleryView.getLayoutParams();
        if (m_original_layout_height == null)
        {
            m_original_layout_height = layoutParams.height;
        }

        if (galleryEnabled)
        {
            layoutParams.height = m_original_layout_height;

            initOrRefreshGallery();
            mGalleryRecyclerView.setNestedScrollingEnabled(true);
            mGalleryRecyclerView.setHasFixedSize(true);
            setSupportsChangeAnimations();

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mGalleryRecyclerView.setLayoutManager(layoutManager);
        }
        else
        {
            layoutParams.height = view.findViewById(R.id.attachment_selector).getLayoutParams().height;
        }
        galleryView.setLayoutParams(layoutParams);
    }

    private void toggleAttachmentOptionIfEnabled(View view, int option, Boolean shouldBeEnable, View.OnClickListener listener) {
        View toggledView = view.findViewById(option);
        if (shouldBeEnable) {
            toggledView.setOnClickListener(listener);
            toggledView.setVisibility(View.VISIBLE);
        } else {
            toggledView.setVisibility(View.GONE);
        }
    }

    private void setupSendAttachment(View view) {
        if (!AttachmentsState.isAttachmentsEnabled(view.getContext())) {
            return;
        }

        ImageView sendAttachmentImageView = view.findViewById(R.id.mitanix_send_attachment_image_view);
        sendAttachmentImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "send_attachment_img", R.string.rc_send_attachment_img));

        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(R.attr.colorAccent, value, true) ||
                view.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            sendAttachmentImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(
                    sendAttachmentImageView.getContext(), R.drawable.ic_photo_white, value.data));
        } else {
            sendAttachmentImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(
                    sendAttachmentImageView.getContext(), R.drawable.ic_photo_white, R.color.black));
        }

        MitanixChatAnimatorHelper.scaleHideInstant(view.findViewById(R.id.mitanix_send_attachment_image_view_placeholder));
    }

    @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    // Init the maps for location selection
    if (AttachmentsState.isLocationAttachmentEnabled(view.getContext().getApplicationContext())) {
      MapsInitializer.initialize(view.getContext().getApplicationContext());
    }

    View toggleSendButton = view.findViewById(R.id.mitanix_send_button);
    toggleSendButton.setOnClickListener(sendMessageListener);

    mGalleryRecyclerView = view.findViewById(R.id.gallery_list_view);
    mGalleryRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    setupSendAttachment(view);
    setupAttachmentSelectionToolbar(view);
    mSelectedGalleryImages = new ArrayList<>();

    mMessageField = view.findViewById(R.id.mitanix_message_field);
    final int inputbarHeightOverhead = view.findViewById(R.id.mitanix_chat_inputbar).getHeight() - mMessageField.getHeight();
    final int inputFieldMaxHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 5 - inputbarHeightOverhead;
    mMessageField.setMaxHeight(inputFieldMaxHeight);

    if (mApiInstance.dataManager.getUserDatas().loadLocalDraft() != null) {
        mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
    }

      mMessageField.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
              toggleSendButtonImageViewColor();
          }

          @Override
          public void afterTextChanged(Editable editable) {
          }
      });

    mMessagesRecyclerView = view.findViewById(R.id.message_list);
    mMessagesRecyclerView.setHasFixedSize(false);

    mMessagesLayoutManager = new LinearLayoutManager(getActivity());
    mMessagesRecyclerView.setLayoutManager(mMessagesLayoutManager);

    // Runnable which is called when the customization changes, and call this.updateView().
    Runnable update = new Runnable() {
      @Override
      public void run() {
        Chat.this.updateView();
      }
    };

    if (mCustomization != null) {
      Customization newCustomization = new Customization(update);
      newCustomization.init(getContext(), getResources());
      newCustomization.setCustomization(mCustomization);
      mCustomization.setCustomization(newCustomization);
      mCustomization.setUpdate(update);
      mCustomization.apply();
    } else {
      mCustomization = new Customization(update);
      mCustomization.init(getContext(), getResources());
    }

    mMessagesAdapter = new MitanixChatAdapter(this, mApiInstance, mCustomization, mApiInstance.dataManager.getMessagesList(), new Runnable() {
      @Override
      public void run() {
        Chat.this.refreshListener.onRefresh();
      }
    });
    mMessagesRecyclerView.setAdapter(mMessagesAdapter);
    mMessagesRecyclerView.setItemAnimator(null);

    if (savedInstanceState != null) {
      Parcelable listState = savedInstanceState.getParcelable("mitanix_chat_scroll_position");
      if (listState != null) {
          mMessagesLayoutManager.onRestoreInstanceState(listState);
          mKeepMessageListPosition = true;
      }
    }

    if (savedInstanceState != null) {
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
          SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    } else {
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
          SOFT_INPUT_ADJUST_RESIZE);
    }

    toggleWelcomeMessage(false);
  }

  private void toggleWelcomeMessage(boolean force) {
    final boolean hasEmptyMessagesListOrOnlyWelcomeMessage = hasEmptyMessagesListOrOnlyWelcomeMessage();

    if (hasEmptyMessagesListOrOnlyWelcomeMessage == isWelcomeMessageDisplayed() && !force) {
      return;
    }

    if (!mApiInstance.dataManager.hasFetchedMessages()) {
      return;
    }

    Message welcomeMessage = mApiInstance.dataManager.getMessages().getWelcomeMessage();
    int welcomeMessageIdx = mApiInstance.dataManager.getMessages().getWelcomeMessageIdx();

    if (welcomeMessage != null) {
      mApiInstance.dataManager.getMessages().remove(welcomeMessage);
      refreshChatListView();
      welcomeMessage = null;
      processOnItemRangeRemoved(welcomeMessageIdx, 0);
    }

    if (hasEmptyMessagesListOrOnlyWelcomeMessage &&
        mApiInstance.dataManager.getSourceInfo().getWelcomeMessage() != null) {
      welcomeMessage = new Message(mApiInstance.dataManager.getSourceInfo().getWelcomeMessage(),
          null, null, null, "system");

      mApiInstance.dataManager.getMessages().add(welcomeMessage);
      welcomeMessageIdx = mApiInstance.dataManager.getMessagesList().size() - 1;
      refreshChatListView();
      processOnItemRangeInserted(welcomeMessageIdx, 0);
    }

    mApiInstance.dataManager.getMessages().setWelcomeMessage(welcomeMessage, welcomeMessageIdx);
  }

    private void refreshChatListView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessagesAdapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isWelcomeMessageDisplayed() {
    return mApiInstance.dataManager.getMessages().getWelcomeMessage() != null;
  }

  private boolean hasEmptyMessagesListOrOnlyWelcomeMessage() {
    return mApiInstance.dataManager.getMessagesList().isEmpty() ||
        mApiInstance.dataManager.getMessagesList().size() == 1 &&
            isWelcomeMessageDisplayed();
  }

  void setSupportsChangeAnimations() {
    SimpleItemAnimator itemAnimator = (SimpleItemAnimator) mGalleryRecyclerView.getItemAnimator();
    if (itemAnimator != null) {
      itemAnimator.setSupportsChangeAnimations(false);
    }
  }

    void initOrRefreshGallery() {
        if (mGalleryLoader == null) {
            mGalleryLoader = new GalleryLoader(this, new GalleryLoader.OnLoadFinishedListener() {
                @Override
                public void onLoadFinished(CursorRecyclerViewAdapter adapter) {
                    if (Chat.this.getView() == null) {
                        return;
                    }

                    if (mGalleryRecyclerView.getAdapter() == null) {
                        mGalleryRecyclerView.setAdapter(adapter);
                    } else {
                        mGalleryRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });

            mGalleryLoader.setOnClickListener(new GalleryCursorAdapter.GalleryCursorListener() {
                @Override
                public void onSelected(String path) {
                    if (mSelectedGalleryImages.contains(path)) {
                        return;
                    }

                    mSelectedGalleryImages.add(path);
                    toggleSendButtonImageViewColor();
                }

                @Override
                public void onUnselected(String path, boolean reset) {
                    mSelectedGalleryImages.remove(path);

                    if (!reset) {
                        toggleSendButtonImageViewColor();
                    }
                }
            });
        } else {
            mGalleryLoader.restartLoader();
        }
    }

    /**
     * Retrieve the customization object, which can be used to change the layout
     * of the underlying {@code View}.
     *
     * @return the chat customization object
     */
    public Customization getCustomization() {
    if (mCustomization == null) {
        mCustomization = new Customization(null);
    }
    return mCustomization;
  }

  /**
   * Function which refresh the entire UI, depending on current instantiated customization.
   */
  void updateView() {
      if (this.mCustomization.backgroundColor != Customization.NO_COLOR) {
          this.mMessagesRecyclerView.setBackgroundColor(this.mCustomization.backgroundColor);
      }

      View rootView = getView();
      if (rootView != null) {
          // inputbar
          rootView.findViewById(R.id.mitanix_chat_inputbar).setBackgroundColor(mCustomization.inputbarBackgroundColor);

          ImageView sendButton = rootView.findViewById(R.id.mitanix_send_button_image_view);
          sendButton.setContentDescription(Mitanix.getInstance().getString(getActivity(), "send_message_image", R.string.rc_send_message_image));
          sendButton.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(sendButton.getContext(), R.drawable.mitanix_send_button, getCustomization().sendButtonDisabledColor));

          View sendAttachmentImageViewPlaceholder = rootView.findViewById(R.id.mitanix_send_attachment_image_view_placeholder);
          if (sendAttachmentImageViewPlaceholder.getBackground() instanceof ShapeDrawable)
          {
              ShapeDrawable sh = (ShapeDrawable) sendAttachmentImageViewPlaceholder.getBackground();
              sh.getPaint().setColor(mCustomization.inputbarBackgroundColor);
          }
          else  if (sendAttachmentImageViewPlaceholder.getBackground() instanceof GradientDrawable)
          {
              ((GradientDrawable) sendAttachmentImageViewPlaceholder.getBackground()).setColor(mCustomization.inputbarBackgroundColor);
          }
          else
          {
              sendAttachmentImageViewPlaceholder.setBackgroundColor(mCustomization.inputbarBackgroundColor);
          }

          EditText messageField = rootView.findViewById(R.id.mitanix_message_field);
          messageField.setBackgroundColor(mCustomization.inputbarBackgroundColor);
          messageField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCustomization.messageFieldTextSize);

          View attachmentSelector = rootView.findViewById(R.id.attachment_selector);
          attachmentSelector.setBackgroundColor(mCustomization.inputbarBackgroundColor);

          ImageView attachmentImageView = getView().findViewById(R.id.mitanix_attachment_image_view);
          attachmentImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_attachment_img", R.string.rc_select_attachment_img));

          ImageView galleryImageView = getView().findViewById(R.id.gallery_image_view);
          ImageView cameraImageView = getView().findViewById(R.id.photo_camera_image_view);
          ImageView myLocationImageView = getView().findViewById(R.id.my_location_image_view);

          galleryImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_album_img", R.string.rc_select_from_album_img));
          cameraImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_camera_img", R.string.rc_select_from_camera_img));
          myLocationImageView.setContentDescription(Mitanix.getInstance().getString(getActivity(), "select_from_map_img", R.string.rc_select_from_map_img));

          setBottomSheetEnabledIconColorTo(galleryImageView, R.drawable.ic_photo_white);
          attachmentImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(), mCustomization.attachmentIcon,
                  mCustomization.bottomSheetIconsDisabledColor));
          cameraImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(rootView.getContext(), R.drawable.ic_photo_camera_white,
                  mCustomization.bottomSheetIconsDisabledColor));
          myLocationImageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(rootView.getContext(), R.drawable.ic_my_location_white,
                  mCustomization.bottomSheetIconsDisabledColor));
      }
  }

    private void setBottomSheetEnabledIconColorTo(ImageView imageView, int drawableId) {
        if (getCustomization().bottomSheetIconsEnabledColor == Customization.NO_COLOR) {
            int enabledColorId = getResources().getIdentifier( "mitanix_bottom_sheet_icons_enabled_color", "color", getContext().getPackageName());
            if (enabledColorId != 0) {
                imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColorId(imageView.getContext(), drawableId, enabledColorId));
            } else {
                imageView.setImageDrawable(DrawableGenerator.getTintedDrawable(imageView.getContext(), drawableId));
            }
        } else {
            imageView.setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(imageView.getContext(), drawableId, getCustomization().bottomSheetIconsEnabledColor));
        }
    }

    private String getImagePath(Uri uri) {
      String path;
      String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
      Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), uri, projection);

      if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          path = cursor.getString(cursor.getColumnIndex(projection[1]));
          cursor.close();
          if (path == null) {
              path = uri.getPath();
          }
      } else {
          cursor.close();
          path = uri.getPath();
      }

      return path;
    }
    @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (getView() != null) {
      hideFooter(getView().findViewById(R.id.footer));
    }

    // Result of an attachment selection
    if (resultCode == Activity.RESULT_OK) {
        if ((requestCode == GALLERY_ACTIVITY_REQUEST || requestCode == PHOTO_CAMERA_ACTIVITY_REQUEST)) {
            if (requestCode == GALLERY_ACTIVITY_REQUEST) {
                ImageData image = StartAndValidateAttachmentProvider.getSelectedImage();
                String path = getImagePath(data.getData());
                uploadImage(image, path);
            } else {
                Bitmap bmp = CameraIntentHelper.getCurrentImageBitmap();
                String path = CameraIntentHelper.getCurrentImagePath();

                CameraIntentHelper.galleryAddPic(getActivity());
                initOrRefreshGallery();
                uploadImage(new ImageData(bmp, null), path);
            }
        } else if (requestCode == PLACE_PICKER_REQUEST) {
            Location loc = StartAndValidateAttachmentProvider.getSelectedLocation();
            mApiInstance.dataManager.addMessage(loc, sendMessageCallback);
        }
    }
    if (requestCode == DIALOG_REQUEST && dialog != null) {
        dialog.dismiss();
    }
  }


  void hideFooter(View footer) {
      if (getView() == null) {
          return;
      }

      MitanixChatAnimatorHelper.hide(footer);
      ((ImageView) getView().findViewById(R.id.mitanix_attachment_image_view)).setImageDrawable(DrawableGenerator.getTintedDrawableWithColor(getActivity(), mCustomization.attachmentIcon, getCustomization().bottomSheetIconsDisabledColor));
  }

    void showFooter(View footer) {
        if (getView() == null) {
            return;
        }

        MitanixChatAnimatorHelper.show(footer);
        setBottomSheetEnabledIconColorTo((ImageView) getView().findViewById(R.id.mitanix_attachment_image_view), mCustomization.attachmentIcon);
    }

    void uploadImage(ImageData image, String path) {
        mApiInstance.dataManager.addMessage(image, path, sendMessageCallback);
    }

    private void restoreChatState() {
    if (messageListState != null) {
        mMessagesLayoutManager.onRestoreInstanceState(messageListState);
        messageListState = null;
    }
  }

  private void startActivityForResultTakingCareOfParent(Intent intent, int requestCode) {
    if (getParentFragment() != null) {
      getParentFragment().startActivityForResult(intent, requestCode);
    } else {
      startActivityForResult(intent, requestCode);
    }
  }

  void displayAttachementFullScreen(View view, Attachment attachment) {
    if (attachmentViewOpened) {
      return;
    }
    attachmentViewOpened = true;

    if (getActivity() != null) {
      if (attachment.isImage()) {
          Intent intent = new Intent(getActivity(), AttachmentActivity.class);
          Bundle extras = new Bundle();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
              extras.putBinder(NAVIGATION_BAR_TITLE_FONT, new MitanixBinder(mCustomization.navigationBarTitleFont));
          }
          extras.putString("dataURL", attachment.dataURL);
          extras.putString(FILE_NAME_ARG, attachment.fileName);
          extras.putInt(NAVIGATION_BAR_TITLE_COLOR, mCustomization.navigationBarTitleColor);
          extras.putInt(NAVIGATION_BAR_ITEM_TINT_COLOR, mCustomization.navigationBarItemTintColor);
          intent.putExtras(extras);
          startActivity(intent);
      } else {
          String fileURL = attachment.dataURL + "?jwt=" + Mitanix.getInstance().getJwt();
          Uri documentUri = Uri.parse(fileURL);
          Intent launchDocIntent = new Intent(Intent.ACTION_VIEW);
          launchDocIntent.setDataAndType(documentUri, attachment.contentType);
          try {
              startActivity(launchDocIntent);
          } catch (Exception e) {

              String[] params = new String[]{fileURL, attachment.fileName};

              if (dialog == null) {
                  dialog = new ProgressDialog(getActivity());
                  dialog.setMessage(Mitanix.getInstance().getString(getActivity(), "loading", R.string.rc_loading));
                  dialog.setIndeterminate(true);
                  dialog.setCancelable(false);
              }
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
                new ShareDocTask(getActivity(), this).execute(params);
          }
      }
    }
  }

  // return true if the attachment footer was hidden.
  public boolean onBackPressed() {
      return hideFooterIfNeeded();
  }

    private boolean hideFooterIfNeeded() {
        if (getView() == null) {
            return false;
        }

        View footer = getView().findViewById(R.id.footer);
        if (footer.getTranslationY() == 0) {
            hideFooter(footer);
            return true;
        }

        return false;
    }

    private void closeKeyboard() {
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) mMessageField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageField.getWindowToken(), 0);
        }
    }

    void unselectGalleryImages() {
        mSelectedGalleryImages.clear();
        mGalleryLoader.unselectedAllView();
        toggleSendButtonImageViewColor();
    }

    @Override
  public void onResume() {
    super.onResume();
    attachmentViewOpened = false;

    if (getActivity() != null) {
      Mitanix.getInstance().startConnectionStateReceiver(getActivity().getApplicationContext());
    }
    Mitanix.getInstance().registerChat(this, "onResume");

    mApiInstance.dataManager.getMessages().registerForDataChanges(messageObservable);
    mApiInstance.dataManager.getSourceInfo().registerForDataChanges(sourceInfoObserver);

    if (polling.isFutureTaskAllowed()) {
        if (mApiInstance.dataManager.getMessagesList().size() == 0) {
            requestNewMessages(MESSAGE_LIMIT);
        } else {
            requestMissedMessages();
        }
    }

    restoreChatState();

      mMessageField.setText(mApiInstance.dataManager.getUserDatas().loadLocalDraft());
    }

  @Override
  public void onPause() {
      if (getActivity() != null) {
          Mitanix.getInstance().stopConnectionStateReceiver(getActivity().getApplicationContext());
      }
    stopRefreshMessageTask();
    Mitanix.getInstance().unRegisterChat(this, "onPause");
    // Keep the message list position.
    messageListState = mMessagesLayoutManager.onSaveInstanceState();

    mApiInstance.dataManager.getMessages().unRegisterForDataChanges(messageObservable);
    mApiInstance.dataManager.getSourceInfo().unregisterForDataChanges(sourceInfoObserver);

    mApiInstance.dataManager.forceSaveData();
    super.onPause();

      if (!mMessageField.getText().toString().isEmpty()) {
          mApiInstance.dataManager.getUserDatas().saveLocalDraft(mMessageField.getText().toString());
      }
      else {
          mApiInstance.dataManager.getUserDatas().removeLocalDraft();
      }
  }

  @Override
  public void onDestroy() {
    // call the listener
    Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();
    if (listener != null) {
      listener.onClose(Mitanix.getInstance());
    }

    mApiInstance = null;
    polling = null;
    mMessageField = null;
    mCustomization = null;
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    if (Mitanix.getInstance() != null) {
      Mitanix.getInstance().unRegisterChat(this, "onDestroyView");
    }

    mMessagesRecyclerView.setAdapter(null);
    if (mGalleryRecyclerView != null) {
      mGalleryRecyclerView.setAdapter(null);
      mGalleryRecyclerView = null;
    }
    mMessagesRecyclerView = null;
    mMessagesAdapter = null;
    mMessagesLayoutManager = null;
    mGalleryLoader = null;
    mSelectedGalleryImages = null;

    super.onDestroyView();
  }

  void setApiInstance(Mitanix.MitanixInternal apiInstance) {
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    if (isVisibleToUser) {
      Mitanix.getInstance().registerChat(this, "setUserVisibleHint");
    } else {
      Mitanix.getInstance().unRegisterChat(this, "setUserVisibleHint");
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);
      if (hidden) {
          Mitanix.getInstance().unRegisterChat(this, "onHiddenChanged");
      }
      else {
          Mitanix.getInstance().registerChat(this, "onHiddenChanged");
      }
  }

  public void onDetach (){
    super.onDetach();
    Mitanix.getInstance().unRegisterChat(this, "onDetach");
  }

  private void startRefreshMessageTask() {
    if (polling != null) {
      polling.startDelayedTask();
    }
  }

  private void stopRefreshMessageTask() {
    polling.stopDelayedTask();
  }

  /**
   * Method which request older user messages.
   *
   * @param number the number of old message asked for.
   */
  void requestOldMessages(int number) {
    mApiInstance.dataManager.requestOldestMessages(number, requestMessageCallback);
  }

  /**
   * Method which request the newest user messages.
   *
   * @param number the number of new message asked for.
   */
  void requestNewMessages(int number) {
    mApiInstance.dataManager.requestNewestMessages(number, requestMessageCallback);
  }

  void requestMessagesBetween(long lastTimeCall, long requestBeforeDate, int maxNumberMessage) {
    mApiInstance.dataManager.refreshMessages(maxNumberMessage, lastTimeCall, requestBeforeDate,
        requestMissedMessageCallback);
  }

  private void requestMissedMessages() {
    mApiInstance.dataManager.requestNewestMessages(MESSAGE_LIMIT, requestMissedMessageCallback);
  }

  private boolean isChatDestroyed() {
    return mApiInstance == null || getActivity() == null || getActivity().isFinishing();
  }

  private void run(final Runnable viewUpdater, final boolean messageReceived) {
    Runnable updateRunnable = new Runnable() {
      @Override
      public void run() {
        if (isChatDestroyed()) {
          return;
        }
        // call the listener
        Mitanix.MitanixListener listener = Mitanix.getInstance().getMitanixListener();

        if (messageReceived && listener != null) {
            listener.mitanixChatDidReceiveNewMessages();
        }

        viewUpdater.run();

        if (markMessagesHandler == null) {
          markMessagesHandler = new Handler(Looper.getMainLooper());
        }
        if (markMessagesRunnable != null) {
          markMessagesHandler.removeCallbacks(markMessagesRunnable);
        }
        markMessagesRunnable = new Runnable() {
          @Override
          public void run() {
            if (getView() == null) {
              return;
            }
            if (isChatVisible() && mApiInstance.dataManager.getUserDatas().getNumberMessageUnread() > 0) {
              // We've just seen all the chat
              mApiInstance.dataManager.markMessagesAsRead();
            }
            markMessagesRunnable = null;
          }
        };
        markMessagesHandler.postDelayed(markMessagesRunnable, 500);
      }
    };

    if (mMessagesRecyclerView.isComputingLayout()) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(updateRunnable);
    } else {
      getActivity().runOnUiThread(updateRunnable);
    }
  }

  private void processOnItemRangeInserted(final int positionStart, final int itemCount) {
    int scrollPos = positionStart + itemCount;
    if (scrollPos > mMessagesAdapter.getItemCount() - 1) {
      scrollPos = mMessagesAdapter.getItemCount() - 1;
    }

    final int scrollPosition = scrollPos;

    Runnable updateRunnable;
    if (itemCount == 1) {
      updateRunnable = new Runnable() {
        @Override
        public void run() {
          mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
          mMessagesAdapter.notifyItemInserted(positionStart);

          if (!isChatVisible()) {
            mMessagesRecyclerView.scrollToPosition(mMessagesAdapter.getItemCount() - 1);
          } else if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
            mMessagesRecyclerView.scrollToPosition(scrollPosition); // scrolling to new item

            // With attachement the message offset needs to be fixed.
            Message message = mApiInstance.dataManager.getMessagesList().get(scrollPosition);
            if (message.hasAttachments() || message.hasLocation()) {
              View v = mMessagesLayoutManager.findViewByPosition(scrollPosition);
              int offset = (v == null) ? 0 : v.getHeight();
              mMessagesRecyclerView.scrollBy(0, offset / 2);
            }
          }
        }
      };
    } else {
      updateRunnable = new Runnable() {
        @Override
        public void run() {
          mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
          mMessagesAdapter.notifyItemRangeInserted(positionStart, itemCount);

          if (scrollPosition == mMessagesAdapter.getItemCount() - 1) {
            View v = mMessagesLayoutManager.findViewByPosition(scrollPosition);
            int offset = (v == null) ? 0 : v.getHeight();
            mMessagesLayoutManager.scrollToPositionWithOffset(scrollPosition, offset);
          }
        }
      };
    }

    run(updateRunnable, true);
  }

  private void processOnItemRangeRemoved(final int positionStart, final int itemCount) {
    Runnable updateRunnable = new Runnable() {
      @Override
      public void run() {
        mMessagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mMessagesAdapter.notifyItemRangeRemoved(positionStart, itemCount);
      }
    };
    run(updateRunnable, false);
  }

    public void keyboardToggle(boolean is_open) {
      if (is_open) {
          hideFooterIfNeeded();
          if (mMessagesLayoutManager.findLastCompletelyVisibleItemPosition() ==
          (mMessagesAdapter.getItemCount() - 1)) {
                mMessagesRecyclerView.scrollToPosition(mMessagesAdapter.getItemCount() - 1); // scrolling to new item
          }
      }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      MitanixPermission.Permission permission = MitanixPermission.Permission.values()[requestCode];
      Boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (!permissionGranted) {
        return;
      }

      switch (permission) {
      case CAMERA:
        openPhotoCameraListener.onClick(null);
        break;
      case LOCATION:
        openMyLocationListener.onClick(null);
        break;
      case WRITE_EXTERNAL_STORAGE:
        setupAttachmentSelectionToolbarButtons(getView());
        break;
      }
    }

    /**
   * Class used to personalize the different UI components of the mitanix chat.
   */
  public static class Customization {

        /**
         * Color identifier used to indicate that the color is not defined. The color may be defined in a color
         * resource, or instead a default by default in Mitanix.
         */
        static final int NO_COLOR = -2;
        /**
         * Size identifier used to indicate that the size is not defined. The size may be defined in a dimen
         * resource, or instead a default by default in Mitanix.
         */
        static final int NO_SIZE = 0;

        /**
         * Runnable to call when this customization is updated.
         */
        Runnable update;

        /**
         * Background color of the messages list.
         * <p/>
         * The default value is the color in the resource {@code mitanix_background_color}.
         */
        public int backgroundColor = NO_COLOR;

        /**
         * Background color of the inputbar (which contains the text field for messages and the attachment options).
         * <p/>
         * The default value is the color in the resource {@code mitanix_inputbar_background_color}.
         */
        public int inputbarBackgroundColor = NO_COLOR;

        /**
         * Enabled color of the SendButton.
         * <p/>
         * When {@link #NO_COLOR}, the color resource {@code mitanix_send_button_enabled_color} is used if present.
         */
        private int sendButtonEnabledColor = NO_COLOR;

        /**
         * Disabled color of the SendButton.
         * <p/>
         * The default value is the color in the resource {@code mitanix_send_button_disabled_color}.
         */
        private int sendButtonDisabledColor = NO_COLOR;

        /**
         * Disabled color of the attachment options' icons.
         * <p/>
         * The default value is the color in the resource {@code mitanix_bottom_sheet_icons_disabled_color}.
         */
        private int bottomSheetIconsDisabledColor = NO_COLOR;

        /**
         * Enabled color of the attachment options' icons.
         * <p/>
         * When {@link #NO_COLOR}, the color resource {@code mitanix_bottom_sheet_icons_enabled_color} is used if present.
         */
        private int bottomSheetIconsEnabledColor = NO_COLOR;

        /**
         * The bubble color of user messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_user_bubble_color}.
         *
         * @see #mUserTextBubble
         * @see #setUserMessageBubbleDrawable(int, int)
         */
        public int userMessageBackgroundColor = NO_COLOR;

        /**
         * The bubble color of agent messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_agent_bubble_color}.
         *
         * @see #mAgentTextBubble
         * @see #setAgentMessageBubbleDrawable(int, int)
         */
        public int agentMessageBackgroundColor = NO_COLOR;

        /**
         * The bubble color of the system messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_system_bubble_color}.
         *
         * @see #mSystemTextBubble
         * @see #setSystemMessageBubbleDrawable(int, int)
         */
        public int systemMessageBackgroundColor = NO_COLOR;

        /**
         * The attachment bubble tint for user messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_user_attachment_bubble_color}.
         *
         * @see #mUserAttachmentBubble
         * @see #setUserAttachmentBubbleDrawable(int, int)
         */
        private int userAttachmentBubbleTint = NO_COLOR;

        /**
         * The attachment bubble tint for agent messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_agent_attachment_bubble_color}.
         *
         * @see #mAgentAttachmentBubble
         * @see #setAgentAttachmentBubbleDrawable(int, int)
         */
        private int agentAttachmentBubbleTint = NO_COLOR;

        /**
         * The attachment bubble tint for system messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_system_attachment_bubble_color}.
         *
         * @see #mSystemAttachmentBubble
         * @see #setSystemAttachmentBubbleDrawable(int, int)
         */
        private int systemAttachmentBubbleTint = NO_COLOR;

        /**
         * The user attachment bubble.
         *
         * @see #setUserAttachmentBubbleDrawable(int, int)
         * @see #setUserAttachmentBubbleDrawable(int)
         * @see #getUserAttachmentBubbleDrawable(Context)
         */
        private final MessageBubble mUserAttachmentBubble = new MessageBubble();

        /**
         * The agent attachment bubble.
         *
         * @see #setAgentAttachmentBubbleDrawable(int, int)
         * @see #setAgentAttachmentBubbleDrawable(int)
         * @see #getAgentAttachmentBubbleDrawable(Context)
         */
        private final MessageBubble mAgentAttachmentBubble = new MessageBubble();

        /**
         * The system attachment bubble.
         *
         * @see #setSystemAttachmentBubbleDrawable(int, int)
         * @see #setSystemAttachmentBubbleDrawable(int)
         * @see #getSystemAttachmentBubbleDrawable(Context)
         */
        private final MessageBubble mSystemAttachmentBubble = new MessageBubble();

        /**
         * The user message text bubble.
         *
         * @see #setUserMessageBubbleDrawable(int)
         * @see #setUserMessageBubbleDrawable(int, int)
         * @see #getUserMessageBubbleDrawable(Context)
         */
        private final MessageBubble mUserTextBubble = new MessageBubble();

        /**
         * The agent message text bubble.
         *
         * @see #setAgentMessageBubbleDrawable(int)
         * @see #setAgentMessageBubbleDrawable(int, int)
         * @see #getAgentMessageBubbleDrawable(Context)
         */
        private final MessageBubble mAgentTextBubble = new MessageBubble();

        /**
         * The system message text bubble.
         *
         * @see #setSystemMessageBubbleDrawable(int)
         * @see #setSystemMessageBubbleDrawable(int, int)
         * @see #getSystemMessageBubbleDrawable(Context)
         */
        private final MessageBubble mSystemTextBubble = new MessageBubble();

        /**
         * The resource id of the icon to be used as the attachment's selector icon.
         * <p/>
         * The default value is {@code R.drawable.ic_attachment_black_24dp}.
         */
        public int attachmentIcon = R.drawable.ic_attachment_black_24dp;

        /**
         * The agent name color.
         * <p/>
         * The default value is the color in the resource {@code mitanix_agent_name_color}.
         */
        public int agentNameColor = NO_COLOR;

        /**
         * The date text color.
         * <p/>
         * The default value is the color in the resource {@code mitanix_date_color}.
         */
        public int dateTextColor = NO_COLOR;

        /**
         * The text color of the user's messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_user_message_text_color}.
         */
        public int userMessageTextColor = NO_COLOR;

        /**
         * The text color of the agent's messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_agent_message_text_color}.
         */
        public int agentMessageTextColor = NO_COLOR;

        /**
         * The text color of the system's messages.
         * <p/>
         * The default value is the color in the resource {@code mitanix_system_message_text_color}.
         */
        public int systemMessageTextColor = NO_COLOR;

        /**
         * The navigation bar's Title font color.
         * <p/>
         * The default value is the color in the resource {@code mitanix_navigation_bar_title_color}.
         */
        public int navigationBarTitleColor = NO_COLOR;

        /**
         * The navigation bar's ItemTint color.
         * <p/>
         * The default value is the color in the resource {@code mitanix_navigation_bar_item_tint_color}.
         */
        public int navigationBarItemTintColor = NO_COLOR;

        /**
         * The font size of the message list.
         * <p/>
         * The default value is the size in the dimen resource {@code mitanix_message_text_size}.
         */
        public int messageTextSize = NO_SIZE;

        /**
         * The font size of the system message of the message list.
         * <p/>
         * The default value is the size in the dimen resource {@code mitanix_system_message_text_size}.
         */
        public int systemMessageTextSize = NO_SIZE;

        /**
         * The font size of the agent name of the message list.
         * <p/>
         * The default value is the size in the dimen resource {@code mitanix_agent_name_text_size}.
         */
        public int agentNameTextSize = NO_SIZE;

        /**
         * The font size of the date in the message list.
         * <p/>
         * The default value is the size in the dimen resource {@code mitanix_date_text_size}.
         */
        public int dateTextSize = NO_SIZE;

        /**
         * The font size of the field in which the user writes a new message.
         * <p/>
         * The default value is the size in the dimen resource {@code mitanix_message_field_text_size}.
         */
        public int messageFieldTextSize = NO_SIZE;

        /**
         * The color of the error icon.
         * <p/>
         * The default value is the color in the resource {@code mitanix_error_icon_color}.
         */
        public int errorIconColor = NO_COLOR;

        /**
         * The font of agent's name. {@code null} to use the default font.
         * <p/>
         * The default value is {@code null}.
         */
        public Typeface agentNameFont;

        /**
         * The font of message's content. {@code null} to use the default font.
         * <p/>
         * The default value is {@code null}.
         */
        public Typeface messageFont;

        /**
         * The font of system message's content. {@code null} to use the default font.
         * <p/>
         * The default value is {@code null}.
         */
        public Typeface systemMessageFont;

        /**
         * The font of dates. {@code null} to use the default font.
         * <p/>
         * The default value is {@code null}.
         */
        public Typeface dateFont;

        /**
         * The navigation bar's Title font.
         */
        public Typeface navigationBarTitleFont;

        /**
         * The padding for an agent name in the chat
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_agent_name_left_padding},
         * {@code mitanix_agent_name_top_padding},
         * {@code mitanix_agent_name_right_padding},
         * {@code mitanix_agent_name_bottom_padding},
         */
        public Padding agentNamePadding = null;

        /**
         * The padding for user's message bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_user_message_bubble_left_padding}, ...
         */
        public Padding userMessageBubblePadding = null;

        /**
         * The padding for agent's message bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_agent_message_bubble_left_padding}, ...
         */
        public Padding agentMessageBubblePadding = null;

        /**
         * The padding for system's message bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_system_message_bubble_left_padding}, ...
         */
        public Padding systemMessageBubblePadding = null;

        /**
         * The padding for user's attachment bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_user_attachment_bubble_left_padding}, ...
         */
        public Padding userAttachmentBubblePadding = null;

        /**
         * The padding for agent's attachment bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_agent_attachment_bubble_left_padding}, ...
         */
        public Padding agentAttachmentBubblePadding = null;

        /**
         * The padding for system's attachment bubble
         * <p/>
         * The default values are defined in the dimens res
         * {@code mitanix_system_attachment_bubble_left_padding}, ...
         */
        public Padding systemAttachmentBubblePadding = null;


        Customization(Runnable update) {
            this.setUpdate(update);
        }

        void setUpdate(Runnable update) {
            this.update = update;
        }

        /**
         * Initialize the Customization with the resources colors.
         */
        void init(Context context, Resources resources) {
            this.backgroundColor = ContextCompat.getColor(context, R.color.mitanix_background_color);
            this.inputbarBackgroundColor = ContextCompat.getColor(context, R.color.mitanix_inputbar_background_color);
            this.sendButtonDisabledColor = ContextCompat.getColor(context, R.color.mitanix_send_button_disabled_color);
            this.bottomSheetIconsDisabledColor = ContextCompat.getColor(context, R.color.mitanix_bottom_sheet_icons_disabled_color);

            setUserMessageBubbleDrawable(R.drawable.row_user_message_bubble, ContextCompat.getColor(context, R.color.mitanix_user_bubble_color));
            setAgentMessageBubbleDrawable(R.drawable.row_agent_message_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_bubble_color));
            setSystemMessageBubbleDrawable(R.drawable.row_system_message_bubble, ContextCompat.getColor(context, R.color.mitanix_system_bubble_color));

            setUserAttachmentBubbleDrawable(R.drawable.row_user_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_user_attachment_bubble_color));
            setAgentAttachmentBubbleDrawable(R.drawable.row_agent_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_agent_attachment_bubble_color));
            setSystemAttachmentBubbleDrawable(R.drawable.row_system_attachment_bubble, ContextCompat.getColor(context, R.color.mitanix_system_attachment_bubble_color));

            this.agentNameFont = null;

            this.messageFont = null;

            this.systemMessageFont = null;

            this.dateFont = null;

            this.errorIconColor = ContextCompat.getColor(context, R.color.mitanix_error_icon_color);

            this.agentMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_agent_message_text_color);

            this.userMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_user_message_text_color);

            this.systemMessageTextColor = ContextCompat.getColor(context, R.color.mitanix_system_message_text_color);

            this.agentNameColor = ContextCompat.getColor(context, R.color.mitanix_agent_name_color);

            this.dateTextColor = ContextCompat.getColor(context, R.color.mitanix_date_color);

            this.navigationBarTitleColor = ContextCompat.getColor(context, R.color.mitanix_navigation_bar_title_color);

            this.navigationBarItemTintColor = ContextCompat.getColor(context, R.color.mitanix_navigation_bar_item_tint_color);
            //
            // Text sizes
            //
            this.messageTextSize = (int) resources.getDimension(R.dimen.mitanix_message_text_size);

            this.systemMessageTextSize = (int) resources.getDimension(R.dimen.mitanix_system_message_text_size);

            this.agentNameTextSize = (int) resources.getDimension(R.dimen.mitanix_agent_name_text_size);

            this.dateTextSize = (int) resources.getDimension(R.dimen.mitanix_date_text_size);

            this.messageFieldTextSize = (int) resources.getDimension(R.dimen.mitanix_message_field_text_size);

            //
            // Bubble paddings
            //

            this.agentNamePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_name_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_name_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_name_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_name_bottom_padding)
            );

            this.userMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_user_message_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_message_bubble_bottom_padding)
            );

            this.agentMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_message_bubble_bottom_padding)
            );

            this.systemMessageBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_system_message_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_message_bubble_bottom_padding)
            );

            this.userAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_user_attachment_bubble_bottom_padding)
            );

            this.agentAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_agent_attachment_bubble_bottom_padding)
            );

            this.systemAttachmentBubblePadding = new Padding((int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_left_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_top_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_right_padding),
                    (int) resources.getDimension(R.dimen.mitanix_system_attachment_bubble_bottom_padding)
            );
        }

        /**
         * Creates a wrapped drawable whose color is tinted.
         */
        private Drawable createDrawable(Context context, int drawableResId, int color) {
            Drawable wrappedDrawable;
            Drawable unwrappedDrawable = ContextCompat.getDrawable(context, drawableResId);
            wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);

            if (color != NO_COLOR) {
                DrawableCompat.setTint(wrappedDrawable, color);
            }
            return wrappedDrawable;
        }


        /**
         * Creates a wrapped drawable.
         */
        private Drawable createDrawable(Context context, int drawableResId) {
            Drawable unwrappedDrawable = ContextCompat.getDrawable(context, drawableResId);
            return DrawableCompat.wrap(unwrappedDrawable);
        }

        /**
         * Modify the background of the user's message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setUserMessageBubbleDrawable(int)
         */
        public void setUserMessageBubbleDrawable(int resId, int color) {
            this.mUserTextBubble.messageBubbleDrawable = resId;
            this.mUserTextBubble.messageBubbleNeedsToBeTinted = true;
            this.userMessageBackgroundColor = color;
        }

        /**
         * Modify the background of the agent's message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setAgentMessageBubbleDrawable(int)
         */
        public void setAgentMessageBubbleDrawable(int resId, int color) {
            this.mAgentTextBubble.messageBubbleDrawable = resId;
            this.mAgentTextBubble.messageBubbleNeedsToBeTinted = true;
            this.agentMessageBackgroundColor = color;
        }

        /**
         * Modify the background of the system message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setSystemMessageBubbleDrawable(int)
         */
        public void setSystemMessageBubbleDrawable(int resId, int color) {
            this.mSystemTextBubble.messageBubbleDrawable = resId;
            this.mSystemTextBubble.messageBubbleNeedsToBeTinted = true;
            this.systemMessageBackgroundColor = color;
        }

        /**
         * Modify the user's message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The bubble will be used as is, without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setUserMessageBubbleDrawable(int, int)
         */
        public void setUserMessageBubbleDrawable(int resId) {
            this.mUserTextBubble.messageBubbleDrawable = resId;
            this.mUserTextBubble.messageBubbleNeedsToBeTinted = false;
            this.userMessageBackgroundColor = NO_COLOR;
        }

        /**
         * Modify the agent's message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The bubble will be used as is, without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setAgentMessageBubbleDrawable(int, int)
         */
        public void setAgentMessageBubbleDrawable(int resId) {
            this.mAgentTextBubble.messageBubbleDrawable = resId;
            this.mAgentTextBubble.messageBubbleNeedsToBeTinted = false;
            this.agentMessageBackgroundColor = NO_COLOR;
        }

        /**
         * Modify the system message bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The bubble will be used as is, without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setSystemMessageBubbleDrawable(int, int)
         */
        public void setSystemMessageBubbleDrawable(int resId) {
            this.mSystemTextBubble.messageBubbleDrawable = resId;
            this.mSystemTextBubble.messageBubbleNeedsToBeTinted = false;
            this.systemMessageBackgroundColor = NO_COLOR;
        }

        /**
         * Create the Drawable to define the appearance of the user's message bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the bubble
         */
        public Drawable getUserMessageBubbleDrawable(Context context) {
            if (this.mUserTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, this.mUserTextBubble.messageBubbleDrawable, this.userMessageBackgroundColor);
            }
            return createDrawable(context, this.mUserTextBubble.messageBubbleDrawable);
        }

        /**
         * Create the Drawable to define the appearance of the agent's message bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the bubble
         */
        public Drawable getAgentMessageBubbleDrawable(Context context) {
            if (this.mAgentTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, this.mAgentTextBubble.messageBubbleDrawable, this.agentMessageBackgroundColor);
            }
            return createDrawable(context, this.mAgentTextBubble.messageBubbleDrawable);

        }

        /**
         * Create the Drawable to define the appearance of the system message bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the bubble
         */
        public Drawable getSystemMessageBubbleDrawable(Context context) {
            if (this.mSystemTextBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, this.mSystemTextBubble.messageBubbleDrawable, this.systemMessageBackgroundColor);
            }
            return createDrawable(context, this.mSystemTextBubble.messageBubbleDrawable);
        }

        /**
         * Modify the attachment selector icon. The old icon is discarded and replaced by the given one.
         *
         * @param resId the id of the Drawable to be used as the new icon
         * */
        public void setAttachmentIcon(int resId) {
            this.attachmentIcon = resId;
        }

        /**
         * Modify the user attachment's bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setUserAttachmentBubbleDrawable(int)
         * @see #getUserAttachmentBubbleDrawable(Context)
         */
        public void setUserAttachmentBubbleDrawable(int resId, int color) {
            mUserAttachmentBubble.messageBubbleDrawable = resId;
            mUserAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            this.userAttachmentBubbleTint = color;
        }

        /**
         * Modify the agent attachment's bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setAgentAttachmentBubbleDrawable(int)
         * @see #getAgentAttachmentBubbleDrawable(Context)
         */
        public void setAgentAttachmentBubbleDrawable(int resId, int color) {
            mAgentAttachmentBubble.messageBubbleDrawable = resId;
            mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            this.agentAttachmentBubbleTint = color;
        }

        /**
         * Modify the system attachment's bubble. The old bubble is discarded and replaced by
         * the one at the given resource id.
         * <p/>
         * The given color will be used to tint the bubble.
         *
         * @param resId id of the Drawable to be used as the bubble
         * @param color the color to be used as the bubble background color
         * @see #setSystemAttachmentBubbleDrawable(int)
         * @see #getSystemAttachmentBubbleDrawable(Context)
         */
        public void setSystemAttachmentBubbleDrawable(int resId, int color) {
            mSystemAttachmentBubble.messageBubbleDrawable = resId;
            mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = true;
            this.systemAttachmentBubbleTint = color;
        }

        /**
         * Modify the user's attachment bubble. The old bubble is discarded and replaced by
         * the one at the given resource id, used without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setUserAttachmentBubbleDrawable(int, int)
         */
        public void setUserAttachmentBubbleDrawable(int resId) {
            mUserAttachmentBubble.messageBubbleDrawable = resId;
            mUserAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            userAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Modify the agent's attachment bubble. The old bubble is discarded and replaced by
         * the one at the given resource id, used without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setAgentAttachmentBubbleDrawable(int, int)
         */
        public void setAgentAttachmentBubbleDrawable(int resId) {
            mAgentAttachmentBubble.messageBubbleDrawable = resId;
            mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            agentAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Modify the system's attachment bubble. The old bubble is discarded and replaced by
         * the one at the given resource id, used without tint.
         *
         * @param resId the id of the Drawable to be used as the bubble
         * @see #setSystemAttachmentBubbleDrawable(int, int)
         */
        public void setSystemAttachmentBubbleDrawable(int resId) {
            mSystemAttachmentBubble.messageBubbleDrawable = resId;
            mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = false;
            this.systemAttachmentBubbleTint = NO_COLOR;
        }

        /**
         * Create the Drawable to define the appearance of the user attachment's bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the user attachment background bubble
         * @see #setUserAttachmentBubbleDrawable(int, int)
         * @see #setUserAttachmentBubbleDrawable(int)
         */
        public Drawable getUserAttachmentBubbleDrawable(Context context) {
            if (mUserAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mUserAttachmentBubble.messageBubbleDrawable, userAttachmentBubbleTint);
            }
            return createDrawable(context, mUserAttachmentBubble.messageBubbleDrawable);
        }

        /**
         * Create the Drawable to define the appearance of the agent attachment's bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the agent attachment background bubble
         * @see #setAgentAttachmentBubbleDrawable(int, int)
         * @see #setAgentAttachmentBubbleDrawable(int)
         */
        public Drawable getAgentAttachmentBubbleDrawable(Context context) {
            if (mAgentAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mAgentAttachmentBubble.messageBubbleDrawable, agentAttachmentBubbleTint);
            }
            return createDrawable(context, mAgentAttachmentBubble.messageBubbleDrawable);
        }

        /**
         * Create the Drawable to define the appearance of the system attachment's bubble.
         *
         * @param context the application's context
         * @return a wrapped drawable to be used as the system attachment background bubble
         * @see #setSystemAttachmentBubbleDrawable(int, int)
         * @see #setSystemAttachmentBubbleDrawable(int)
         */
        public Drawable getSystemAttachmentBubbleDrawable(Context context) {
            if (mSystemAttachmentBubble.messageBubbleNeedsToBeTinted) {
                return createDrawable(context, mSystemAttachmentBubble.messageBubbleDrawable, systemAttachmentBubbleTint);
            }
            return createDrawable(context, mSystemAttachmentBubble.messageBubbleDrawable);
        }

        /** Set the color of the send button when it is enable */
        public void setSendButtonEnabledColor(int color) {
            this.sendButtonEnabledColor = color;
        }

        /** Set the color of the send button when it is disable */
        public void setSendButtonDisabledColor(int color) {
            this.sendButtonDisabledColor = color;
        }

        /** Set the color of the attachment icons in the bottom sheet when they are disable */
        public void setBottomSheetIconsDisabledColor(int color) {
            this.bottomSheetIconsDisabledColor = color;
        }

        /** Set the color of the attachment icons in the bottom sheet when they are enable */
        public void setBottomSheetIconsEnabledColor(int color) {
            this.bottomSheetIconsEnabledColor = color;
        }


        /**
         * Apply the customization, changing the display.
         */
        public void apply() {
            if (update != null) {
                update.run();
            }
        }

        /**
         * Copies every value set in the given customization into this one.
         *
         * @param newCustomization The customization increment
         */
        void setCustomization(Customization newCustomization) {
            if (newCustomization.navigationBarTitleColor != Customization.NO_COLOR) {
                this.navigationBarTitleColor = newCustomization.navigationBarTitleColor;
            }
            if (newCustomization.navigationBarItemTintColor != Customization.NO_COLOR) {
                this.navigationBarItemTintColor = newCustomization.navigationBarItemTintColor;
            }
            if (newCustomization.backgroundColor != Customization.NO_COLOR) {
                this.backgroundColor = newCustomization.backgroundColor;
            }
            if (newCustomization.inputbarBackgroundColor != Customization.NO_COLOR) {
                this.inputbarBackgroundColor = newCustomization.inputbarBackgroundColor;
            }
            if (newCustomization.sendButtonDisabledColor != Customization.NO_COLOR) {
                this.sendButtonDisabledColor = newCustomization.sendButtonDisabledColor;
            }
            if (newCustomization.sendButtonEnabledColor != Customization.NO_COLOR) {
                this.sendButtonEnabledColor = newCustomization.sendButtonEnabledColor;
            }
            if (newCustomization.bottomSheetIconsDisabledColor != Customization.NO_COLOR) {
                this.bottomSheetIconsDisabledColor = newCustomization.bottomSheetIconsDisabledColor;
            }
            if (newCustomization.bottomSheetIconsEnabledColor != Customization.NO_COLOR) {
                this.bottomSheetIconsEnabledColor = newCustomization.bottomSheetIconsEnabledColor;
            }
            if (newCustomization.mUserTextBubble.messageBubbleDrawable != 0) {
                this.mUserTextBubble.messageBubbleDrawable = newCustomization.mUserTextBubble.messageBubbleDrawable;
            }
            if (newCustomization.mAgentTextBubble.messageBubbleDrawable != 0) {
                this.mAgentTextBubble.messageBubbleDrawable = newCustomization.mAgentTextBubble.messageBubbleDrawable;
            }
            if (newCustomization.mSystemTextBubble.messageBubbleDrawable != 0) {
                this.mSystemTextBubble.messageBubbleDrawable = newCustomization.mSystemTextBubble.messageBubbleDrawable;
            }
            if (newCustomization.userMessageBackgroundColor != Customization.NO_COLOR) {
                this.userMessageBackgroundColor = newCustomization.userMessageBackgroundColor;
            }
            if (newCustomization.agentMessageBackgroundColor != Customization.NO_COLOR) {
                this.agentMessageBackgroundColor = newCustomization.agentMessageBackgroundColor;
            }
            if (newCustomization.systemMessageBackgroundColor != Customization.NO_COLOR) {
                this.systemMessageBackgroundColor = newCustomization.systemMessageBackgroundColor;
            }
            this.mUserTextBubble.messageBubbleNeedsToBeTinted = newCustomization.mUserTextBubble.messageBubbleNeedsToBeTinted;
            this.mAgentTextBubble.messageBubbleNeedsToBeTinted = newCustomization.mAgentTextBubble.messageBubbleNeedsToBeTinted;
            this.mSystemTextBubble.messageBubbleNeedsToBeTinted = newCustomization.mSystemTextBubble.messageBubbleNeedsToBeTinted;

            if (newCustomization.mUserAttachmentBubble.messageBubbleDrawable != 0) {
                this.mUserAttachmentBubble.messageBubbleDrawable = newCustomization.mUserAttachmentBubble.messageBubbleDrawable;
            }
            if (newCustomization.mAgentAttachmentBubble.messageBubbleDrawable != 0) {
                this.mAgentAttachmentBubble.messageBubbleDrawable = newCustomization.mAgentAttachmentBubble.messageBubbleDrawable;
            }
            if (newCustomization.mSystemAttachmentBubble.messageBubbleDrawable != 0) {
                this.mSystemAttachmentBubble.messageBubbleDrawable = newCustomization.mSystemAttachmentBubble.messageBubbleDrawable;
            }
            if (newCustomization.userAttachmentBubbleTint != Customization.NO_COLOR) {
                this.userAttachmentBubbleTint = newCustomization.userAttachmentBubbleTint;
            }
            if (newCustomization.agentAttachmentBubbleTint != Customization.NO_COLOR) {
                this.agentAttachmentBubbleTint = newCustomization.agentAttachmentBubbleTint;
            }
            if (newCustomization.systemAttachmentBubbleTint != Customization.NO_COLOR) {
                this.systemAttachmentBubbleTint = newCustomization.systemAttachmentBubbleTint;
            }
            this.mUserAttachmentBubble.messageBubbleNeedsToBeTinted = newCustomization.mUserAttachmentBubble.messageBubbleNeedsToBeTinted;
            this.mAgentAttachmentBubble.messageBubbleNeedsToBeTinted = newCustomization.mAgentAttachmentBubble.messageBubbleNeedsToBeTinted;
            this.mSystemAttachmentBubble.messageBubbleNeedsToBeTinted = newCustomization.mSystemAttachmentBubble.messageBubbleNeedsToBeTinted;

            if (newCustomization.navigationBarTitleFont != null) {
                this.navigationBarTitleFont = newCustomization.navigationBarTitleFont;
            }
            if (newCustomization.agentNameFont != null) {
                this.agentNameFont = newCustomization.agentNameFont;
            }
            if (newCustomization.messageFont != null) {
                this.messageFont = newCustomization.messageFont;
            }
            if (newCustomization.systemMessageFont != null) {
                this.systemMessageFont = newCustomization.systemMessageFont;
            }
            if (newCustomization.dateFont != null) {
                this.dateFont = newCustomization.dateFont;
            }
            if (newCustomization.agentMessageTextColor != Customization.NO_COLOR) {
                this.agentMessageTextColor = newCustomization.agentMessageTextColor;
            }
            if (newCustomization.userMessageTextColor != Customization.NO_COLOR) {
                this.userMessageTextColor = newCustomization.userMessageTextColor;
            }
            if (newCustomization.systemMessageTextColor != Customization.NO_COLOR) {
                this.systemMessageTextColor = newCustomization.systemMessageTextColor;
            }
            if (newCustomization.agentNameColor != Customization.NO_COLOR) {
                this.agentNameColor = newCustomization.agentNameColor;
            }
            if (newCustomization.dateTextColor != Customization.NO_COLOR) {
                this.dateTextColor = newCustomization.dateTextColor;
            }
            if (newCustomization.errorIconColor != Customization.NO_COLOR) {
                this.errorIconColor = newCustomization.errorIconColor;
            }
            if (newCustomization.messageTextSize != Customization.NO_SIZE) {
                this.messageTextSize = newCustomization.messageTextSize;
            }
            if (newCustomization.systemMessageTextSize != Customization.NO_SIZE) {
                this.systemMessageTextSize = newCustomization.systemMessageTextSize;
            }
            if (newCustomization.agentNameTextSize != Customization.NO_SIZE) {
                this.agentNameTextSize = newCustomization.agentNameTextSize;
            }
            if (newCustomization.dateTextSize != Customization.NO_SIZE) {
                this.dateTextSize = newCustomization.dateTextSize;
            }
            if (newCustomization.messageFieldTextSize != Customization.NO_SIZE) {
                this.messageFieldTextSize = newCustomization.messageFieldTextSize;
            }
            if (newCustomization.agentNamePadding != null) {
                this.agentNamePadding = newCustomization.agentNamePadding;
            }
            if (newCustomization.userMessageBubblePadding != null) {
                this.userMessageBubblePadding = newCustomization.userMessageBubblePadding;
            }
            if (newCustomization.agentMessageBubblePadding != null) {
                this.agentMessageBubblePadding = newCustomization.agentMessageBubblePadding;
            }
            if (newCustomization.systemMessageBubblePadding != null) {
                this.systemMessageBubblePadding = newCustomization.systemMessageBubblePadding;
            }
            if (newCustomization.userAttachmentBubblePadding != null) {
                this.userAttachmentBubblePadding = newCustomization.userAttachmentBubblePadding;
            }
            if (newCustomization.agentAttachmentBubblePadding != null) {
                this.agentAttachmentBubblePadding = newCustomization.agentAttachmentBubblePadding;
            }
            if (newCustomization.systemAttachmentBubblePadding != null) {
                this.systemAttachmentBubblePadding = newCustomization.systemAttachmentBubblePadding;
            }
        }

        private static class MessageBubble {
            /**
             * Id of the Drawable to be used as the bubble, 0 when unset.
             */
            private int messageBubbleDrawable = 0;
            /**
             * Whether the bubble should be tinted with its associated color.
             */
            private boolean messageBubbleNeedsToBeTinted = true;
        }

        /**
         * Class representing left/top/right/bottom paddings
         */
        public static class Padding {

            /**
             * The left padding.
             */
            public final int left;

            /**
             * The top padding.
             */
            public final int top;

            /**
             * The right padding.
             */
            public final int right;

            /**
             * The bottom padding.
             */
            public final int bottom;

            public Padding(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }
    }
}
