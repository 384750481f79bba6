/*
 * Every push, pull and lookup checks preconditions and queues one AppServerAsyncTask on the
 * model's task scheduler; the tasks differ mostly in HTTP method, path, and request and answer
 * types. The three tasks answering AppFriends (get, accept, remove) store a successful answer
 * under FRIENDS_KEY in doInBackgroundEndCallback, and loadFriends reads that copy back on its own
 * thread and posts it. A deregistration deletes the copy. loadContacts reads the address book
 * directly on a new thread, joining an email query and a phone query into SimpleContacts.
 */
package com.talvario.sdk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.FriendInviteAcceptRequest;
import com.talvario.sdk.types.FriendInviteIgnoreRequest;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.PhoneNumber;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RemoveFriendRequest;
import com.talvario.sdk.types.SearchUsernameResponse;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;
import com.talvario.sdk.util.Sp;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Friends: the friend list, friend requests and invitations. Every answer also reaches the bus
 * (the scheduler posts it); the friend list is cached, and the calls that change it (accept,
 * remove) answer with the new list, which replaces the cached one.
 */
public class FriendManager extends AbstractManager {
    private static final String TAG = "FriendManager";
    /**
     * Holds the JSON of the last successful friend list from a get, accept or remove answer.
     */
    private static final String FRIENDS_KEY = "com.talvario.sdk.FRIENDS_JSON";

    public FriendManager(Model model) {
        super(model);
    }

    /**
     * Called with each auth change the bus delivers; only DEREGISTERED acts, deleting the cached
     * list so loadFriends posts nothing until a friend list is stored again.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v(TAG, "onAuthStateChange " + state);
        switch (state) {
            case DEREGISTERED:
                Sp.get().edit().remove(FRIENDS_KEY).apply();
                break;
        }
    }

    /** Posts the cached friend list on the bus, marked as cached; nothing while none is cached. */
    public void loadFriends() {
        // Checked on the caller's thread, before the read moves to a new one.
        checkPreconditions();
        CLog.v(TAG, "loadFriends");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read on the new thread, so the caller returns at once and the list arrives only
                // on the bus.
                AppFriends friends = loadFromJson(TAG, FRIENDS_KEY, new TypeToken<AppFriends>() {
                }.getType());
                if (friends != null) {
                    // Marked so subscribers can tell this stored copy from a fresh pull, which the
                    // scheduler also posts.
                    friends.setCached(true);
                    BusProvider.getInstance().post(friends);
                }
            }
        }).start();
    }

    public void pullFriends(Delay delay, QueuedNetworkCallback<AppFriends> callback) {
        checkPreconditions();
        // The delay is handed to the scheduler; the callback goes to both the task and the
        // scheduler.
        model.getTaskScheduler().runTask(new GetFriendsTask(callback, model), delay, callback);
    }

    public void pullFriendRequests(Delay delay, QueuedNetworkCallback<FriendRequestsResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetFriendRequestsTask(callback, model), delay, callback);
    }

    /** Accepts a friend request the user received. */
    public void pushAcceptFriendInvite(int inviteId, QueuedNetworkCallback<AppFriends> callback) {
        checkPreconditions();
        // Built from the received request's id; the answer is the updated friend list, which
        // AcceptFriendInviteTask stores in the cache.
        model.getTaskScheduler().runTask(new AcceptFriendInviteTask(new FriendInviteAcceptRequest(inviteId),
                callback, model), Delay.NONE, callback);
    }

    /** Accepts an invitation by the secret code of an invite link. */
    public void pushAcceptFriendInvite(String inviteSecret, QueuedNetworkCallback<AppFriends> callback) {
        checkPreconditions();
        // Same endpoint and answer as the id form; only the request body differs.
        model.getTaskScheduler().runTask(new AcceptFriendInviteTask(new FriendInviteAcceptRequest(inviteSecret),
                callback, model), Delay.NONE, callback);
    }

    /** Declines a friend request; the answer lists the requests still open. */
    public void pushIgnoreFriendInvite(int inviteId, QueuedNetworkCallback<FriendRequestsResponse> callback) {
        checkPreconditions();
        // Its answer is a FriendRequestsResponse, so the cached friend list is left unchanged.
        model.getTaskScheduler().runTask(new IgnoreFriendInviteTask(new FriendInviteIgnoreRequest(inviteId),
                callback, model), Delay.NONE, callback);
    }

    /**
     * Sends the invitations; when it ends, an InviteFriendResponse with the request's invitees is
     * posted on the bus.
     */
    public void pushInvite(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new InviteFriendsTask(request, callback, model), Delay.NONE, callback);
    }

    public void pushRemoveFriend(int friendId, QueuedNetworkCallback<AppFriends> callback) {
        checkPreconditions();
        // A successful answer is the friend list without that friend and replaces the cache.
        model.getTaskScheduler().runTask(new RemoveFriendTask(new RemoveFriendRequest(friendId), callback, model),
                Delay.NONE, callback);
    }

    /** Looks up the usernames that match the name typed. */
    public void validateUsername(String username, QueuedNetworkCallback<SearchUsernameResponse> callback) {
        checkPreconditions();
        // The body is a one-field JSON object, e.g. {"username":"ab"}, sent with JsonObject as its
        // request type.
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        model.getTaskScheduler().runTask(new ValidateUsernameTask(request, callback, model), Delay.NONE, callback);
    }

    /**
     * Reads the address book on a new thread: every contact with an email (when withEmail) or a
     * phone number (when withPhone), each with all of its emails and numbers. The contacts are
     * posted on the bus and given to the callback; both get null when the address book cannot be
     * read (e.g. without the contacts permission).
     */
    public void loadContacts(final boolean withEmail, final boolean withPhone, final Callback<SimpleContacts> callback) {
        checkPreconditions();
        CLog.v(TAG, "loadContacts");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Null means a query failed or was refused; contacts are posted on the bus only
                // when non-null.
                SimpleContacts contacts = readContacts(withEmail, withPhone);
                if (contacts != null) {
                    BusProvider.getInstance().post(contacts);
                }
                // The callback is reached in every case, with null on failure.
                postCallback(callback, contacts);
            }
        }).start();
    }

    /**
     * Joins the two queries on LOOKUP_KEY in LinkedHashMaps, so the result follows the first
     * query's DISPLAY_NAME order and contacts seen only in the phone query are added after, in
     * their own order. E.g. with both flags, a contact with only a phone number comes after every
     * contact that has an email.
     */
    private SimpleContacts readContacts(boolean withEmail, boolean withPhone) {
        ContentResolver resolver = context.getContentResolver();
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<String>> emails = new LinkedHashMap<>();
        Map<String, List<PhoneNumber>> phones = new LinkedHashMap<>();
        try {
            if (withEmail) {
                Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Email.ADDRESS},
                        null, null, ContactsContract.Data.DISPLAY_NAME + " ASC");
                // A null cursor makes the whole read fail rather than return a partial list.
                if (c == null) {
                    return null;
                }
                try {
                    while (c.moveToNext()) {
                        String key = c.getString(0);
                        // Each row rewrites the name, so a contact with several rows keeps one
                        // entry.
                        names.put(key, c.getString(1));
                        // The list is created on a contact's first row; later rows append, so
                        // every address of a contact lands in one list.
                        if (!emails.containsKey(key)) {
                            emails.put(key, new ArrayList<String>());
                        }
                        emails.get(key).add(c.getString(2));
                    }
                } finally {
                    // Closed in finally so a failing row still releases the cursor.
                    c.close();
                }
            }
            if (withPhone) {
                Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, ContactsContract.Data.DISPLAY_NAME + " ASC");
                // Failing here also discards the emails already read.
                if (c == null) {
                    return null;
                }
                try {
                    while (c.moveToNext()) {
                        String key = c.getString(0);
                        names.put(key, c.getString(1));
                        if (!phones.containsKey(key)) {
                            phones.put(key, new ArrayList<PhoneNumber>());
                        }
                        phones.get(key).add(new PhoneNumber(c.getString(2)));
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SecurityException e) {
            CLog.w(TAG, "no access to the contacts: " + e);
            return null;
        }
        SimpleContacts contacts = new SimpleContacts();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            String key = entry.getKey();
            // A contact missing from one query gets an empty list, never null; e.g. a phone-only
            // contact has no emails.
            List<String> contactEmails = emails.containsKey(key) ? emails.get(key) : new ArrayList<String>();
            List<PhoneNumber> contactPhones = phones.containsKey(key) ? phones.get(key) : new ArrayList<PhoneNumber>();
            contacts.add(new SimpleContact(entry.getValue(), key, contactEmails, contactPhones));
        }
        CLog.v(TAG, "loadContacts size=" + contacts.size());
        return contacts;
    }

    private void cacheFriends(String logTag, AppFriends friends) {
        // Only a successful answer is stored; a failed one leaves the previous cache in place.
        if (friends.isSuccess) {
            saveToJson(logTag, FRIENDS_KEY, friends, new TypeToken<AppFriends>() {
            }.getType());
        }
    }

    public class GetFriendsTask extends AppServerAsyncTask<Void, AppFriends> {
        public GetFriendsTask(QueuedNetworkCallback<AppFriends> callback, Model model) {
            // A GET with no body, so the request object and its type are both null.
            super(HttpMethod.GET, "/mobile/v3/get_friends", null, null,
                    new TypeToken<AppFriends>() {
                    }.getType(), callback, "GetFriendsTask", model);
        }

        /** A failed pull leaves the cached copy in place. */
        @Override
        public void doInBackgroundEndCallback(AppFriends friends) {
            cacheFriends("GetFriendsTask", friends);
        }
    }

    public class GetFriendRequestsTask extends AppServerAsyncTask<Void, FriendRequestsResponse> {
        public GetFriendRequestsTask(QueuedNetworkCallback<FriendRequestsResponse> callback, Model model) {
            // Answers with the open requests; nothing is cached.
            super(HttpMethod.GET, "/mobile/v3/get_friend_requests", null, null,
                    new TypeToken<FriendRequestsResponse>() {
                    }.getType(), callback, "GetFriendRequestsTask", model);
        }
    }

    public class AcceptFriendInviteTask extends AppServerAsyncTask<FriendInviteAcceptRequest, AppFriends> {
        public AcceptFriendInviteTask(FriendInviteAcceptRequest request, QueuedNetworkCallback<AppFriends> callback,
                                      Model model) {
            super(HttpMethod.POST, "/mobile/v3/accept_friend_invites", request,
                    new TypeToken<FriendInviteAcceptRequest>() {
                    }.getType(), new TypeToken<AppFriends>() {
                    }.getType(), callback, "AcceptFriendInviteTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(AppFriends friends) {
            // The accept answer is the updated friend list and, when successful, replaces the
            // cache.
            cacheFriends("AcceptFriendInviteTask", friends);
        }
    }

    public class IgnoreFriendInviteTask extends AppServerAsyncTask<FriendInviteIgnoreRequest, FriendRequestsResponse> {
        public IgnoreFriendInviteTask(FriendInviteIgnoreRequest request,
                                      QueuedNetworkCallback<FriendRequestsResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/ignore_friend_invites", request,
                    new TypeToken<FriendInviteIgnoreRequest>() {
                    }.getType(), new TypeToken<FriendRequestsResponse>() {
                    }.getType(), callback, "IgnoreFriendInviteTask", model);
        }
    }

    public class InviteFriendsTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> {
        public InviteFriendsTask(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback,
                                 Model model) {
            super(HttpMethod.POST, "/mobile/v3/invite_friends", request,
                    new TypeToken<InviteFriendRequest>() {
                    }.getType(), new TypeToken<InviteFriendsResponse>() {
                    }.getType(), callback, "InviteFriendsTask", model);
        }

        @Override
        public void onPostExecuteCallback(InviteFriendsResponse response) {
            // Carries response.isSuccess together with the invitees in params.to, the request that
            // was sent.
            BusProvider.getInstance().post(new InviteFriendResponse(response.isSuccess, params.to));
        }
    }

    public class RemoveFriendTask extends AppServerAsyncTask<RemoveFriendRequest, AppFriends> {
        public RemoveFriendTask(RemoveFriendRequest request, QueuedNetworkCallback<AppFriends> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/remove_friends", request,
                    new TypeToken<RemoveFriendRequest>() {
                    }.getType(), new TypeToken<AppFriends>() {
                    }.getType(), callback, "RemoveFriendTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(AppFriends friends) {
            // The remove answer is the new friend list and, when successful, replaces the cache.
            cacheFriends("RemoveFriendTask", friends);
        }
    }

    public class ValidateUsernameTask extends AppServerAsyncTask<JsonObject, SearchUsernameResponse> {
        public ValidateUsernameTask(JsonObject request, QueuedNetworkCallback<SearchUsernameResponse> callback,
                                    Model model) {
            // The request type is the plain JsonObject class, enough for a non-generic body.
            super(HttpMethod.POST, "/mobile/v3/validate_username", request, JsonObject.class,
                    new TypeToken<SearchUsernameResponse>() {
                    }.getType(), callback, "ValidateUsernameTask", model);
        }
    }
}
