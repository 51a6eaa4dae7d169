/*
 * Builds the whole single-activity UI in code: an inbox of captured conversations and a chat
 * screen per thread, each rebuilt from scratch by startScreen when the screen switches. The field
 * thread picks the screen, and null means the inbox. The list and chat fields hold the containers
 * that renderInbox and renderChat refill, and each render method returns early when its container
 * is not on screen. Data comes from MessageStore, or from built-in samples while preview is on,
 * and replies, refresh and opening a thread go through static MessageListener calls. A receiver
 * registered between onResume and onPause redraws the visible screen on change broadcasts, and
 * drafts are kept per thread across screen switches and recreation.
 */
package io.github.weltaria.messagecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
private final int BLUE=Color.rgb(40,100,240);
/**
 * thread is the open conversation id, or null for the inbox, and title is its display name. query
 * is the inbox search text, used both by the store lookup and by the sample filter.
 */
private MessageStore store; private String thread,title,query="";
private LinearLayout root,list,chat; private ScrollView chatScroll; private EditText composer;
/**
 * The theme colors are refilled by theme() on every startScreen, so they follow the current night
 * mode. registered keeps the receiver from being registered or unregistered twice. capturedLimit
 * is how many of the newest messages renderChat shows. It starts at 300, grows by 300 per "load
 * earlier" tap and resets when a different thread opens.
 */
private int bg,card,ink,muted,line; private boolean preview=false,registered=false; private int capturedLimit=300;
/**
 * Unsent composer text keyed by thread id. rememberDraft writes to it before every screen change,
 * and a successful send removes the entry. Only the current thread's draft goes into the saved
 * instance state.
 */
private final Map<String,String> drafts=new HashMap<>();
/**
 * Restores thread, title, preview and that thread's draft before the first render, so a recreated
 * activity reopens the same screen with the same text.
 */
@Override public void onCreate(Bundle b){ super.onCreate(b); store=new MessageStore(this);
if(b!=null){thread=b.getString("thread");title=b.getString("title");preview=b.getBoolean("preview");
if(thread!=null)drafts.put(thread,b.getString("draft",""));}
if(thread==null)showInbox();else showThread(thread,title);
}
/**
 * The receiver lives only while the activity is resumed, so broadcasts redraw only a visible
 * screen. The explicit re-render below picks up changes made while paused.
 */
@Override protected void onResume(){super.onResume();if(!registered){IntentFilter f=new IntentFilter("io.github.weltaria.messagecenter.CHANGED");
registerReceiver(changes,f,Context.RECEIVER_NOT_EXPORTED);registered=true;}
if(thread==null)showInbox();else renderChat();}
/**
 * The draft is captured before the receiver goes away, so typed text survives leaving the screen.
 */
@Override protected void onPause(){rememberDraft();if(registered){unregisterReceiver(changes);registered=false;}super.onPause();}
/**
 * rememberDraft runs first so the bundle gets the composer's latest text rather than the last
 * stored copy.
 */
@Override protected void onSaveInstanceState(Bundle b){rememberDraft();b.putString("thread",thread);b.putString("title",title);b.putBoolean("preview",preview);
b.putString("draft",thread==null?"":drafts.get(thread));super.onSaveInstanceState(b);}
/**
 * Back first leaves a thread for the inbox, then leaves preview mode for the real inbox, and only
 * after that finishes the activity.
 */
@Override public void onBackPressed(){if(thread!=null){rememberDraft();showInbox();return;}if(preview){preview=false;showInbox();return;}super.onBackPressed();}
/**
 * Sample data never changes, so broadcasts are ignored while preview is on.
 */
private final BroadcastReceiver changes=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(!preview){if(thread==null)renderInbox();else renderChat();}}};

/**
 * Converts dp to whole pixels. For example, 16 at density 2.75 gives 44.
 */
private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} 
private void theme(){boolean d=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
bg=Color.parseColor(d?"#101219":"#F6F7FB");card=Color.parseColor(d?"#1B1F2A":"#FFFFFF");ink=Color.parseColor(d?"#F4F6FB":"#171D2C");muted=Color.parseColor(d?"#A9B1C4":"#6C7588");line=Color.parseColor(d?"#2A3040":"#E8ECF3");
getWindow().setStatusBarColor(Color.TRANSPARENT);getWindow().setNavigationBarColor(bg);
// In light mode the light-bar flags make the system icons dark; in dark mode both flags are left
// off.
getWindow().getDecorView().setSystemUiVisibility((d?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);} // content draws behind the status bar
private void startScreen(){theme();root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(bg);root.setPadding(dp(20),dp(16),dp(20),dp(12));
// Because the layout extends under the system bars, the listener adds the top and bottom bar
// heights to the base padding. requestApplyInsets makes it run for the root that was just set.
root.setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(dp(20),insets.getSystemWindowInsetTop()+dp(16),dp(20),insets.getSystemWindowInsetBottom()+dp(12));return insets;});setContentView(root);root.requestApplyInsets();}
private TextView text(String s,int sp,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setFontFeatureSettings("kern");if(bold)t.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));return t;}
private GradientDrawable shape(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}
private LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
private LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
private void space(LinearLayout l,int h){l.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
/**
 * Buttons are TextViews at least 48dp tall so they make usable touch targets. Primary buttons are
 * white on blue, and the others are blue on the card color.
 */
private TextView button(String s,boolean primary,Runnable act){TextView t=text(s,15,primary?Color.WHITE:BLUE,true);t.setGravity(Gravity.CENTER);
t.setPadding(dp(17),dp(13),dp(17),dp(13));t.setMinHeight(dp(48));t.setBackground(shape(primary?BLUE:card,16));t.setOnClickListener(v->act.run());t.setContentDescription(s);return t;}
/**
 * True only when the system has granted notification-listener access to the MessageListener
 * component.
 */
private boolean hasAccess(){NotificationManager n=getSystemService(NotificationManager.class);return n!=null&&n.isNotificationListenerAccessGranted(new ComponentName(this,MessageListener.class));}
private void connect(){new AlertDialog.Builder(this).setTitle("Connect Google Messages")
.setMessage("Android will ask you to allow notification access. Message Center uses it to save Google Messages previews on this phone and offer available quick replies. Android grants broad notification access, but this app filters for Google Messages only.\n\nFull history and media stay in Google Messages. If Android blocks this setting for a downloaded APK, open App info → ⋮ → Allow restricted settings, then try again.")
.setPositiveButton("Open notification access",(di,x)->{try{startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));}catch(ActivityNotFoundException e){toast("Notification access settings are unavailable.");}})
.setNegativeButton("Later",null).show();}

/**
 * Saves the draft, then clears thread and composer so renderChat and rememberDraft stop acting on
 * the old chat screen before the inbox is built.
 */
private void showInbox(){rememberDraft();thread=null;composer=null;startScreen();
LinearLayout top=row();top.addView(text(preview?"DESIGN PREVIEW":"GOOGLE MESSAGES COMPANION",11,muted,true),new LinearLayout.LayoutParams(0,-2,1));
top.addView(button("Settings",false,this::settings));root.addView(top);space(root,12);
LinearLayout row=row();row.addView(text("Messages",34,ink,true),new LinearLayout.LayoutParams(0,-2,1));
row.addView(button("＋",true,()->openGoogle(true)));root.addView(row);space(root,5);
root.addView(text("Recent Google Messages notifications",14,muted,false));space(root,22);
EditText search=new EditText(this);search.setSingleLine(true);search.setTextSize(15);search.setTextColor(ink);search.setHintTextColor(muted);
search.setHint("Search recent conversations");search.setPadding(dp(16),dp(12),dp(16),dp(12));search.setBackground(shape(card,16));
search.setText(query);search.setContentDescription("Search recent conversations");
// Each keystroke updates query and refills only list, so the search field keeps its focus and
// cursor.
search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();renderInbox();}public void afterTextChanged(Editable s){}});
root.addView(search,new LinearLayout.LayoutParams(-1,dp(52)));space(root,18);
// Weight 1 gives the scroll view the remaining height, and renderInbox then fills list.
ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.addView(list=vertical());root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));renderInbox();}

/**
 * Returns when no inbox is showing: showThread nulls list and sets thread.
 */
private void renderInbox(){if(list==null||thread!=null)return;list.removeAllViews();
// Without listener access a connect card leads the list, and with access a coverage card explains
// what is saved. Preview shows neither card.
if(!preview&&!hasAccess()){connectionCard();space(list,20);}else if(!preview){coverageCard();space(list,20);}
if(preview){TextView note=text("Sample conversations • no messages will be sent",12,muted,false);note.setPadding(0,0,0,dp(14));list.addView(note);}
List<MessageStore.ThreadInfo> threads=preview?previewThreads():store.threads(query);
// With no threads an empty state takes the list's place, and the method returns before any list
// card is built. Its wording depends on whether a search is active.
if(threads.isEmpty()){LinearLayout empty=vertical();empty.setGravity(Gravity.CENTER);empty.setPadding(dp(16),dp(28),dp(16),dp(28));
empty.addView(text("✦",48,BLUE,false));space(empty,12);
empty.addView(text(query.isEmpty()?"Make room for a little calm":"No conversations found",22,ink,true));space(empty,10);
TextView t=text(query.isEmpty()?"New Google Messages notifications will appear here after you connect. Your existing conversations are still in Google Messages.":"Try a name or text from the latest message.",14,muted,false);t.setGravity(Gravity.CENTER);t.setLineSpacing(dp(4),1);empty.addView(t);space(empty,24);
empty.addView(button("Open Google Messages",true,()->openGoogle(false)));space(empty,10);
// Turns on sample mode and clears the search so all sample threads match.
empty.addView(button("Preview the design",false,()->{preview=true;query="";showInbox();}));list.addView(empty);return;}
TextView label=text("RECENT CONVERSATIONS",11,muted,true);label.setPadding(0,0,0,dp(12));list.addView(label);LinearLayout card=vertical();card.setBackground(shape(this.card,22));
// Dividers go only between rows, so n threads get n-1 dividers. The 78dp left margin (16 padding +
// 48 avatar + 14 gap) lines them up with the text, not the avatar.
for(int i=0;i<threads.size();i++){card.addView(conversation(threads.get(i)));if(i<threads.size()-1){View div=new View(this);div.setBackgroundColor(line);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(1));lp.setMargins(dp(78),0,dp(16),0);card.addView(div,lp);}}
list.addView(card);space(list,18);
TextView note=text("Saved from notifications on this phone. Open Google Messages for your full history.",12,muted,false);note.setLineSpacing(dp(3),1);list.addView(note);}

private void connectionCard(){LinearLayout card=vertical();card.setPadding(dp(18),dp(18),dp(18),dp(18));card.setBackground(shape(this.card,20));card.addView(text("Keep your RCS. Make it yours.",19,ink,true));space(card,8);
TextView t=text("Connect notifications to collect recent messages and reply through Google Messages.",14,muted,false);t.setLineSpacing(dp(3),1);card.addView(t);space(card,16);card.addView(button("Connect Google Messages",true,this::connect));list.addView(card);}
private void coverageCard(){LinearLayout card=vertical();card.setPadding(dp(16),dp(16),dp(16),dp(16));card.setBackground(shape(this.card,18));
card.addView(text("Recent notifications, not your full history",15,ink,true));space(card,6);
TextView note=text("Older chats stay in Google Messages. Android may withhold sensitive notification content.",13,muted,false);note.setLineSpacing(dp(3),1);card.addView(note);space(card,10);
card.addView(button("Refresh current notifications",false,this::refreshNotifications));list.addView(card);}
/**
 * refreshCurrentNotifications returning false means the listener is not connected, which selects
 * the reconnect hint.
 */
private void refreshNotifications(){if(MessageListener.refreshCurrentNotifications())toast("Refreshing currently available notifications. This does not import older chats.");else toast("Android has not connected the notification listener. Reopen notification access settings and reconnect Message Center.");}

/**
 * One inbox row: an initials avatar, then the title and time on one line with the snippet below
 * it, both cut to one line. Tapping the row opens the thread with that row's id and title.
 */
private View conversation(MessageStore.ThreadInfo info){LinearLayout row=row();row.setPadding(dp(16),dp(18),dp(16),dp(18));
TextView avatar=text(initials(info.title),18,BLUE,true);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(Color.argb(26,40,100,240),18));
row.addView(avatar,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout copy=vertical();LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(dp(14),0,0,0);row.addView(copy,lp);
LinearLayout top=row();TextView name=text(info.title,16,ink,true);name.setSingleLine();name.setEllipsize(TextUtils.TruncateAt.END);top.addView(name,new LinearLayout.LayoutParams(0,-2,1));top.addView(text(time(info.time),11,muted,false));copy.addView(top);
space(copy,5);TextView snippet=text(info.snippet,14,muted,false);snippet.setSingleLine();snippet.setEllipsize(TextUtils.TruncateAt.END);copy.addView(snippet);
row.setOnClickListener(v->showThread(info.id,info.title));row.setContentDescription("Conversation with "+info.title);return row;}

/**
 * The limit resets only when a different thread opens, so reopening the same one keeps earlier
 * messages loaded. rememberDraft runs before thread changes, so the old text is filed under the
 * old id. list is nulled so a broadcast-driven renderInbox does nothing here.
 */
private void showThread(String id,String display){if(!id.equals(thread))capturedLimit=300;rememberDraft();thread=id;title=display;list=null;startScreen();
LinearLayout top=row();top.addView(button("‹",false,this::showInbox));LinearLayout name=vertical();TextView title=text(display,19,ink,true);title.setSingleLine();title.setEllipsize(TextUtils.TruncateAt.END);name.addView(title);
name.addView(text(preview?"Sample conversation":"Via Google Messages",11,muted,false));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(dp(12),0,dp(8),0);top.addView(name,lp);
top.addView(button("Open ↗",false,this::openCurrentThread));root.addView(top);space(root,14);
TextView coverage=text("Captured notifications • older chats stay in Google Messages",11,muted,false);coverage.setGravity(Gravity.CENTER);root.addView(coverage);space(root,10);
chatScroll=new ScrollView(this);chatScroll.setFillViewport(true);chat=vertical();chat.setPadding(0,dp(16),0,dp(16));chatScroll.addView(chat);root.addView(chatScroll,new LinearLayout.LayoutParams(-1,0,1));
// The composer is filled with the stored draft for the newly opened thread, or empty.
LinearLayout composerRow=row();composerRow.setPadding(0,dp(8),0,0);composer=new EditText(this);composer.setHint(preview?"Preview only":"Write a reply…");composer.setTextColor(ink);composer.setHintTextColor(muted);composer.setTextSize(16);composer.setMaxLines(5);composer.setPadding(dp(16),dp(10),dp(16),dp(10));composer.setBackground(shape(card,20));composer.setText(drafts.getOrDefault(thread,""));
composerRow.addView(composer,new LinearLayout.LayoutParams(0,-2,1));TextView send=button("Send",true,this::send);LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-2,-2);sl.setMargins(dp(8),0,0,0);composerRow.addView(send,sl);root.addView(composerRow);renderChat();}

private void renderChat(){if(chat==null||thread==null)return;
// nearBottom is measured before the views are cleared. It is true when the visible bottom lies
// within 90dp of the content's end, so incoming messages scroll the view only if the user was
// already near the end.
boolean nearBottom=chat.getHeight()-chatScroll.getScrollY()-chatScroll.getHeight()<dp(90);chat.removeAllViews();
List<MessageStore.Message> messages=preview?previewMessages(thread):store.messages(thread);
// Only the newest capturedLimit messages are drawn. For example, 750 messages with a limit of 300
// start at index 450, while 200 messages start at 0 and show no load button.
int firstVisible=Math.max(0,messages.size()-capturedLimit);
// Keeps the reading position steady. It records the height and scroll offset, renders 300 more
// messages, then after layout scrolls down by the added height so the same message stays in view.
if(firstVisible>0){chat.addView(button("Load earlier captured messages",false,()->{int held=chat.getHeight();int y=chatScroll.getScrollY();capturedLimit+=300;renderChat();chatScroll.post(()->chatScroll.scrollTo(0,y+chat.getHeight()-held));}));space(chat,16);}
// Hidden messages are skipped. A message draws as an outgoing bubble only when it is outgoing and
// neither context-only nor redacted.
for(int m=firstVisible;m<messages.size();m++){MessageStore.Message msg=messages.get(m);if(msg.hidden)continue;boolean out=msg.outgoing&&!msg.contextOnly&&!msg.redacted;
LinearLayout line=vertical();line.setGravity(out?Gravity.END:Gravity.START);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);
// A 44dp margin on the opposite side keeps bubbles from spanning the full width.
lp.setMargins(out?dp(44):0,0,out?0:dp(44),dp(12));chat.addView(line,lp);
// Redacted messages get an explanation and an open button instead of a bubble. continue skips the
// sender, reactions and time line.
if(msg.redacted){line.addView(text("Content hidden by Android",15,ink,true));space(line,6);TextView note=text("Android withheld this notification’s text. Message Center cannot recover it. Open Google Messages to read the conversation.",14,muted,false);note.setLineSpacing(dp(3),1);line.addView(note);space(line,8);line.addView(button("Open Google Messages",false,this::openCurrentThread));continue;}
// Sender names appear only above incoming messages that are not context-only.
if(!msg.outgoing&&!msg.contextOnly){TextView sender=text(msg.sender,11,muted,false);sender.setPadding(dp(8),0,0,dp(5));line.addView(sender);}
if(msg.contextNote!=null){TextView note=text(msg.contextNote,11,muted,false);note.setPadding(dp(6),0,dp(6),dp(6));line.addView(note);}
TextView bubble=text(msg.text,16,out?Color.WHITE:ink,false);bubble.setTextIsSelectable(true);bubble.setPadding(dp(16),dp(13),dp(16),dp(13));bubble.setLineSpacing(dp(3),1);bubble.setBackground(shape(out?BLUE:card,20));line.addView(bubble,new LinearLayout.LayoutParams(-2,-2));
// All reaction emojis go into one chip. Tapping it lists each reactor key with its emoji, shows a
// blank key as "Sender not provided", and adds a note for context-only quotes.
if(!msg.reactions.isEmpty()){StringBuilder sb=new StringBuilder();for(String emoji:msg.reactions.values())sb.append(emoji).append(" ");TextView chip=text(sb.toString().trim(),15,ink,false);chip.setBackground(shape(card,14));chip.setPadding(dp(9),dp(4),dp(9),dp(4));chip.setContentDescription("Show who reacted");chip.setMinHeight(dp(48));chip.setMinWidth(dp(48));chip.setGravity(Gravity.CENTER);chip.setOnClickListener(view->{StringBuilder who=new StringBuilder();msg.reactions.forEach((k,val)->who.append(k==null||k.trim().isEmpty()?"Sender not provided":k).append(" ").append(val).append("\n"));who.append("\nNames come from Google Messages notifications.");if(msg.contextOnly)who.append("\nThis quote came from a reaction; the original message was not captured or could not be matched uniquely.");new AlertDialog.Builder(this).setTitle("Reactions").setMessage(who.toString().trim()).setPositiveButton("Done",null).show();});line.addView(chip);}
if(msg.reactionEvent!=null){TextView received=text(msg.reactionEvent,12,muted,false);received.setPadding(dp(6),dp(5),dp(6),0);line.addView(received);}
// Context-only quotes get a "Reaction received" prefix, and messages with status "submitted" get
// the handed-over suffix.
TextView info=text((msg.contextOnly?"Reaction received ":"")+time(msg.time)+(msg.status.equals("submitted")?" · Handed to Google Messages":""),10,muted,false);info.setPadding(dp(6),dp(4),dp(6),0);line.addView(info);} 
// Added at the end of the chat when MessageListener reports no reply action for this thread.
if(!preview&&!MessageListener.canReply(thread)){TextView locked=text("Quick reply is unavailable for this conversation. Open Google Messages to send a message.",12,muted,false);locked.setGravity(Gravity.CENTER);locked.setPadding(dp(8),dp(12),dp(8),dp(12));chat.addView(locked);}
// Threads with fewer than 5 messages always jump to the end. The scroll is posted so it runs after
// the new views are laid out.
if(nearBottom||messages.size()<5)chatScroll.post(()->chatScroll.fullScroll(View.FOCUS_DOWN));}

/**
 * Needs both a thread and a composer. showInbox nulls the composer, so calls made from the inbox
 * store nothing.
 */
private void rememberDraft(){if(thread!=null&&composer!=null)drafts.put(thread,composer.getText().toString());}

/**
 * Trims the input and ignores blank text. On success the composer and its stored draft are
 * cleared. On failure the text stays and a dialog offers to open the messaging app.
 */
private void send(){if(preview){toast("Design preview — no message was sent.");return;}String body=composer.getText().toString().trim();if(body.isEmpty())return;
if(MessageListener.reply(this,thread,title,body)){composer.setText("");drafts.remove(thread);toast("Reply handed to Google Messages.");}
else new AlertDialog.Builder(this).setTitle("Continue in Google Messages").setMessage("There is no active quick-reply action for this conversation. Your draft is still here; no message was sent.").setPositiveButton("Open Messages",(a,b)->openCurrentThread()).setNegativeButton("Keep editing",null).show();}

/**
 * Falls back to launching the messaging app in preview, or when MessageListener cannot open the
 * thread.
 */
private void openCurrentThread(){if(preview||!MessageListener.openThread(this,thread))openGoogle(false);}

/**
 * With compose true, builds an SMSTO intent limited to the messaging package. Otherwise it uses
 * that package's launch intent, which is null when the app is absent. A null intent is turned into
 * ActivityNotFoundException so both paths end in the same toast.
 */
private void openGoogle(boolean compose){try{Intent i=compose?new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:")).setPackage("com.google.android.apps.messaging"):getPackageManager().getLaunchIntentForPackage("com.google.android.apps.messaging");
if(i==null)throw new ActivityNotFoundException();startActivity(i);}catch(ActivityNotFoundException e){toast("Install or enable Google Messages first.");}}

/**
 * The order of choices must match the switch: 0 connects, 1 explains, 2 shows updates, 3 clears
 * the store and 4 toggles preview.
 */
private void settings(){String[] choices={hasAccess()?"Manage notification access":"Connect Google Messages","How this companion works","Get updates with Obtainium","Clear saved messages",preview?"Exit design preview":"Preview the design"};
new AlertDialog.Builder(this).setTitle("Message Center · 1.5.25").setItems(choices,(d,i)->{switch(i){case 0:connect();break;case 1:new AlertDialog.Builder(this).setTitle("Your messages. Your phone.").setMessage("Google Messages stays your default texting app and handles SMS, MMS, and RCS. This companion saves message text exposed in its notifications and uses available notification actions for replies.\n\nOlder Google Messages history cannot be imported. Android-protected notification contents cannot be recovered. Refresh only scans notifications currently available to this app.\n\nRecognized reaction texts attach to one exact captured original. If the original was not captured or is ambiguous, a labeled quote card shows only the text supplied in the reaction. Tap its emoji to see the sender reported by the notification. This does not recover the original message or its timestamp.\n\nNo internet permission, analytics, or cloud backup. Saved text stays in this app’s private storage for up to 90 days or 5,000 messages. Earlier captured messages can be loaded in the conversation. Opening this view does not mark messages read in Google Messages.").setPositiveButton("Done",null).show();break;case 2:new AlertDialog.Builder(this).setTitle("Updates through Obtainium").setMessage("In Obtainium, add:\nhttps://releases.example/message-center\n\nChoose the message-center APK from releases. Updates keep your saved messages. You can also view the release page below.").setPositiveButton("View releases",(a,b)->openUrl("https://releases.example/message-center/releases")).setNegativeButton("Done",null).show();break;case 3:new AlertDialog.Builder(this).setTitle("Clear saved messages?").setMessage("Deletes this companion’s local history. Google Messages is unchanged.").setPositiveButton("Clear local history",(a,b)->{store.clear();showInbox();}).setNegativeButton("Cancel",null).show();break;case 4:preview=!preview;query="";showInbox();break;}}).show();}

private void openUrl(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException e){toast("No browser is available.");}}

private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
/**
 * Formats only the clock time, following the device's 12- or 24-hour setting.
 */
private String time(long millis){return DateFormat.getTimeFormat(this).format(new Date(millis));}
/**
 * Takes the first code point of the first and last words, so "Alex Morgan" gives "AM", a single
 * word gives one letter and a blank name gives "M". offsetByCodePoints keeps a surrogate pair
 * whole.
 */
private String initials(String name){String[] parts=name.trim().split("\\s+");if(parts.length==0||parts[0].isEmpty())return "M";String a=parts[0].substring(0,parts[0].offsetByCodePoints(0,1));String b=parts.length>1?parts[parts.length-1].substring(0,parts[parts.length-1].offsetByCodePoints(0,1)):"";return (a+b).toUpperCase(Locale.ROOT);}
/**
 * Builds three sample threads with ids "demo:0" to "demo:2", 15 minutes apart. A thread is kept
 * only when its name and snippet together contain the query, ignoring case.
 */
private List<MessageStore.ThreadInfo> previewThreads(){List<MessageStore.ThreadInfo> out=new ArrayList<>();String[] names={"Alex Morgan","Weekend plans","Sam Rivera"},snippets={"That sounds perfect. See you there!","Let’s make a day of it ☀️","Sent you the address. Coffee at 10?"};
for(int idx=0;idx<names.length;idx++)if((names[idx]+" "+snippets[idx]).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))){MessageStore.ThreadInfo info=new MessageStore.ThreadInfo();info.id="demo:"+idx;info.title=names[idx];info.snippet=snippets[idx];info.time=System.currentTimeMillis()-idx*900000L;out.add(info);}return out;}
/**
 * Returns the same four messages, a minute apart, for any thread; only the second is outgoing.
 * Incoming samples use the current title as sender. The list is passed through
 * MessageStore.applyReactions, as stored messages would be.
 */
private List<MessageStore.Message> previewMessages(String id){List<MessageStore.Message> out=new ArrayList<>();String[] texts={"Hey! Are we still on for this evening?","Absolutely. How does seven sound?","Loved “Absolutely. How does seven sound?”","That sounds perfect. See you there!"};for(int idx=0;idx<texts.length;idx++){MessageStore.Message m=new MessageStore.Message();m.id="sample:"+idx;m.text=texts[idx];m.outgoing=idx==1;m.sender=m.outgoing?"You":title;m.time=System.currentTimeMillis()-(4-idx)*60000L;m.status="observed";out.add(m);}MessageStore.applyReactions(out);return out;}
}
