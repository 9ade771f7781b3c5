/*
 * Builds the game's modal dialogs (hand history, settings, info, player profile), saves and
 * restores player records and options through SharedPreferences, settles scores at the end of a
 * hand, and runs automatic card picking on a background AsyncTask. Everything is shared through
 * public static fields: seat-indexed arrays (playerFlags, statusViews, pendingScores) and
 * face-indexed arrays (playerScores, playerStats, names), with getFaceIndex mapping a seat to its
 * face. Packed int bit fields hold face, gender, sort mode, rank, level and game count, read by
 * the get* helpers and written only through setBitField. loadPreferences fills these statics
 * before the dialogs display them, and savePreferences writes them back.
 */
package app.game;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brabelio.pokerrunsfast.MyApp;
import brabelio.pokerrunsfast.R;

import b.i.b.b_2;

import app.base.Globals;
import app.base.PlayState;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class GameUi extends AsyncTask<Integer, Void, Void> {

    /**
     * Lists stored hands from index 4 up to the highest one that has cards, one two-column row per
     * hand. Hand 4 is tagged as the last hand, and the title shows "none" or the number of hands
     * listed (item - 3).
     */
    @SuppressLint("InflateParams")
    public static void showHistoryDialog(MyApp Host) {
        // 清除各种状态标志
        resetRound(false);
        // 对话框主体
        AlertDialog.Builder builder = new AlertDialog.Builder(Host, R.style.mySettingsDialog);
        // Inflating with a null parent means the layout's root layout params are dropped; the
        // dialog supplies the frame.
        builder.setView(Host.getLayoutInflater().inflate(R.layout.game_history, null /* Null parent */));
        // 只有一个按钮，那就是关闭
        builder.setPositiveButton(R.string.button_close, (DialogInterface dialog, int id) -> dialog.dismiss());
        // 显示对话框
        AlertDialog ad = builder.create();
        // The dialog must be shown before findViewById can locate the views from its inflated
        // layout.
        ad.show();
        // 填充对话框
        TableLayout tableLayout = ad.findViewById(R.id.table_history);
        // 宽度充满父窗口
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // 表格的每一列各占表格总宽度的固定比例
        TableRow.LayoutParams ch1p = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.22f);
        // With the row weightSum of 1, the two weights split the row width 22% and 78%, and the
        // zero widths let the weights decide.
        TableRow.LayoutParams ch2p = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.78f);
        // 设定各种各样的格式
        int padding = (int) (Globals.resources.getDimension(R.dimen.large_padding) + 0.5f);
        // Adding 0.5f before the int cast rounds the pixel dimension to the nearest integer
        // instead of truncating it.
        int moccasin = Globals.getColor(Host, R.color.colorMoccasin);
        // Walks down from the newest history slot and skips empty ones. If every slot from 4 up is
        // empty, item ends at 3 and the loop below adds no rows.
        int item = MyApp.GetMaxHistory();
        while (item >= 4 && MyApp.GetHeldSize(item) <= 0) item--;
        // 标题
        TextView textView0 = ad.findViewById(R.id.game_history);
        // For example, if the highest non-empty slot is 9, the title reads "latest 6", the number
        // of rows from 4 to 9.
        String title0 = Host.getString(R.string.game_history) + " (" +
                (item < 4 ? Host.getString(R.string.text_none) :
                        (Host.getString(R.string.text_latest) + " " + (item - 3))) + ")";
        Objects.requireNonNull(textView0).setText(title0);
        // 最近若干手牌
        for (int i = 4; i <= item; i++) {
            // 一个表格行
            TableRow row = new TableRow(Host);
            row.setLayoutParams(params2);
            row.setPadding(padding, padding, padding, padding);
            // Even-numbered hands get a moccasin background and odd ones white, striping the
            // table.
            row.setBackgroundColor((i & 1) == 0 ? moccasin : Color.WHITE);
            row.setVerticalGravity(Gravity.CENTER_VERTICAL);
            row.setWeightSum(1);
            // 第一列，内容为玩家昵称等信息
            TextView textView = (TextView) View.inflate(Host, R.layout.history_one, null);
            // The history stores a seat; the face index found from that seat selects which
            // nickname to show.
            int index = MyApp.GetPlayerId(i);
            int face = getFaceIndex(index);
            // The player's own hands are shown in red and every other player's in black.
            textView.setTextColor(index == mePlayer ? Color.RED : Color.BLACK);
            String content = playerNames[face];
            if (i == 4) content += " <font color='#FF00FF'>(" + Host.getString(R.string.last_hand) + ")</font>";
            content += "<br>" + Host.describeHeldCards(i, false, true);
            content += "<br>" + Host.describeRankLabel(i, false);
            content += Host.describeHeldRank(i, false);
            if (MyApp.IsNewRound(i)) content += " <font color='#0000FF'>(" + Host.getString(R.string.new_round) + ")</font>";
            // The HTML fragments (font colours, line breaks) are parsed by Html.fromHtml before
            // the b_2 call is applied.
            textView.setText(b_2.a().a(Html.fromHtml(content)));
            row.addView(textView, ch1p);
            // 第二列，内容为出牌信息
            textView = (TextView) View.inflate(Host, R.layout.history_two, null);
            StringBuilder sb = new StringBuilder();
            // One coloured fragment per card. Suits 0 and 3 print black and suits 1 and 2 red.
            // Ranks 13 and 14 print only their label with no suit symbol.
            for (int j = 0, k = MyApp.GetHeldSize(i); j < k; j++) {
                int suit = MyApp.GetCardSuit(i, j);
                int rank = MyApp.GetCardRank(i, j);
                String color = suit == 0 || suit == 3 ? "#000000" : "#FF0000";
                String text = rank < 13 ? suitSymbols[suit] : "";
                sb.append(String.format(Globals.locale,
                        " <font color='%s'>%s%s</font>",
                        color, rankLabels[rank], text));
            }
            textView.setText(b_2.a().a(Html.fromHtml(sb.toString())));
            row.addView(textView, ch2p);
            // 把这一行加入表格
            Objects.requireNonNull(tableLayout).addView(row);
        }

        // 播放音效
        MyApp.playSoundEffect(4);
    }

    /**
     * Each checkbox writes its static option the moment it is clicked, so closing the dialog does
     * not commit anything. Close reopens the player dialog for Globals.selectedPlayer, and Rate
     * goes to the rating flow.
     */
    @SuppressLint("InflateParams")
    public static void showSettingsDialog(MyApp Host) {
        // 清除各种状态标志
        resetRound(false);

        // 实例化对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(Host, R.style.mySettingsDialog);
        // 对话框主体
        builder.setView(Host.getLayoutInflater().inflate(R.layout.page_star, null /* Null parent */));
        // 添加按钮，并定义被按下之后的动作
        builder.setPositiveButton(R.string.button_close, (DialogInterface dialog, int id) -> {
            dialog.dismiss();
            // Resets the turn timer so the time spent in the dialog is not counted against the
            // current turn.
            resetTurnState(false);
            showPlayerDialog(Host, Globals.selectedPlayer);
        });
        // 添加按钮，并定义被按下之后的动作
        builder.setNegativeButton(R.string.button_rate, (DialogInterface dialog, int id) -> {
            dialog.dismiss();
            resetTurnState(false);
            Globals.rateApp(Host);
        });
        // 显示对话框
        AlertDialog ad = builder.create();
        ad.show();
        // 电脑玩家是否唠叨
        CheckBox check_talks = ad.findViewById(R.id.check_talks);
        Objects.requireNonNull(check_talks).setChecked(naggingBots);
        check_talks.setOnClickListener(view -> naggingBots = check_talks.isChecked());
        // 是否提示笔记
        CheckBox check_notes = ad.findViewById(R.id.check_notes);
        Objects.requireNonNull(check_notes).setChecked(promptNotes);
        check_notes.setOnClickListener(view -> promptNotes = check_notes.isChecked());
        // 是否快速发牌
        CheckBox check_deals = ad.findViewById(R.id.check_deals);
        Objects.requireNonNull(check_deals).setChecked(fastDealing);
        check_deals.setOnClickListener(view -> fastDealing = check_deals.isChecked());
        // 是否播放音效
        CheckBox check_sound = ad.findViewById(R.id.check_sound);
        Objects.requireNonNull(check_sound).setChecked(soundEffect);
        check_sound.setOnClickListener(view -> soundEffect = check_sound.isChecked());
        // 是否播放音乐
        CheckBox check_music = ad.findViewById(R.id.check_music);
        Objects.requireNonNull(check_music).setChecked(musicEffect);
        check_music.setOnClickListener(view -> musicEffect = check_music.isChecked());
        // 是否语音提示
        CheckBox check_text2 = ad.findViewById(R.id.check_text2);
        Objects.requireNonNull(check_text2).setChecked(text2Speech);
        check_text2.setOnClickListener(view -> text2Speech = check_text2.isChecked());
        // 是否自动选牌，关闭时放下自己已选的牌
        CheckBox check_picks = ad.findViewById(R.id.check_picks);
        Objects.requireNonNull(check_picks).setChecked(autoPicking);
        check_picks.setOnClickListener(view -> {
            // Reads the old autoPicking value before overwriting it, so the player's picked cards
            // are released only when the option goes from on to off.
            if (autoPicking && !check_picks.isChecked()) MyApp.HoldAllCards(mePlayer, false);
            autoPicking = check_picks.isChecked();
        });
        // 拖动条
        SeekBar seekBar = ad.findViewById(R.id.seek_bar);
        // The seek bar starts at the 5-bit rank stored in the player's own flags, a value from 0
        // to 31.
        Objects.requireNonNull(seekBar).setProgress(getMyRank());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // 版本和首次安装日期
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Globals.locale);
        // firstLaunchTime stays 0 until the first savePreferences call, so before that the date
        // formatted here is the epoch.
        String item = Host.getString(R.string.app_name) + ' ' + Globals.versionName + " (" +
                Host.getString(R.string.first_install) +
                formatter.format(new Date(firstLaunchTime)) + ')';
        TextView textView = ad.findViewById(R.id.date_info);
        Objects.requireNonNull(textView).setText(item);
        // 播放音效
        MyApp.playSoundEffect(4);
    }

    /**
     * Shows the static information page with a single Close button and plays sound effect 5.
     */
    @SuppressLint("InflateParams")
    public static void showPageInfoDialog(MyApp Host) {
        // 清除各种状态标志
        resetRound(false);
        // 对话框主体
        AlertDialog.Builder builder = new AlertDialog.Builder(Host, R.style.mySettingsDialog);
        builder.setView(Host.getLayoutInflater().inflate(R.layout.page_info, null /* Null parent */));
        // 只有一个按钮，那就是关闭
        builder.setPositiveButton(R.string.button_close, (DialogInterface dialog, int id) -> dialog.dismiss());
        // 显示对话框
        builder.create().show();
        // 播放音效
        MyApp.playSoundEffect(5);
    }

    /**
     * Shows the profile of seat item. The gender radios rewrite that seat's gender bit and refresh
     * the view. For the player's own seat, an auto-pick switch is shown, and it is enabled only
     * while activeState is 4.
     */
    @SuppressLint("InflateParams")
    public static void showPlayerDialog(MyApp Host, int item) {
        // 清除各种状态标志
        resetRound(false);
        // 设置对话框的框架
        AlertDialog.Builder builder = new AlertDialog.Builder(Host, R.style.myPlayerDialog);
        // 对话框主体
        builder.setView(Host.getLayoutInflater().inflate(R.layout.player_info, null));
        // 添加按钮，并定义被按下之后的动作
        builder.setPositiveButton(R.string.button_close, (DialogInterface dialog, int id) -> {
            dialog.dismiss();
            // When auto-pick went from off to on during this dialog, the player's picked cards are
            // released, and if it is their turn the turn timer restarts. autoPickPrev then stores
            // the committed value for the next opening.
            if (!autoPickPrev && autoPick) {
                MyApp.HoldAllCards(mePlayer, false);
                if (currentPlayer == mePlayer) resetTurnState(false);
            }
            autoPickPrev = autoPick;
        });
        // 禁止点击对话框之外的区域，以免误拨关闭对话框
        AlertDialog ad = builder.create();
        // Cancelling by a touch outside is turned off, so the positive button's listener, which
        // commits autoPick, is the way the dialog is meant to close.
        ad.setCanceledOnTouchOutside(false);
        // 显示对话框
        ad.show();
        // 填充对话框内的内容
        fillPlayerDialog(ad, item);
        // 选择男性或女性
        RadioButton player_male = ad.findViewById(R.id.player_male);
        RadioButton player_female = ad.findViewById(R.id.player_female);
        // Checks the radio that matches the stored gender bit: 0 selects male and anything else
        // selects female.
        Objects.requireNonNull((playerFlags[item] & PLAYER_GENDER_MASK) >> PLAYER_GENDER_SHIFT == 0 ?
                player_male : player_female).setChecked(true);
        Objects.requireNonNull(player_male).setOnClickListener((View view) -> {
            if (player_male.isChecked()) {
                // Only the gender bit is changed; setBitField leaves every other bit of the flags
                // intact.
                playerFlags[item] = setBitField(playerFlags[item], PLAYER_GENDER_MASK, 0, PLAYER_GENDER_SHIFT);
            }
            // 切换后重新显示玩家信息
            fillPlayerDialog(ad, item);
            MyApp.playSoundEffect(4);
        });
        Objects.requireNonNull(player_female).setOnClickListener((View view) -> {
            if (player_female.isChecked()) {
                playerFlags[item] = setBitField(playerFlags[item], PLAYER_GENDER_MASK, 1, PLAYER_GENDER_SHIFT);
            }
            // 切换后重新显示玩家信息
            fillPlayerDialog(ad, item);
            MyApp.playSoundEffect(4);
        });
        // 是否自动选牌
        autoPick = autoPickPrev;
        if (item == mePlayer) {
            Switch value_auto = ad.findViewById(R.id.value_auto);
            Objects.requireNonNull(value_auto).setChecked(autoPick);
            // 仅在 activeState 为 4 时才可以改变
            if (activeState == 4) {
                value_auto.setEnabled(true);
                value_auto.setOnClickListener((View view) -> {
                    autoPick = value_auto.isChecked();
                    MyApp.playSoundEffect(10);
                });
            }
        }

        // 播放音效
        MyApp.playSoundEffect(14);
    }

    /**
     * Writes the four seat flag words and all eight face records, with two records per loop pass
     * (i and i + 4), plus the seven options. It may also start the rating prompt, which receives
     * the same editor before the changes are applied.
     */
    public static void savePreferences(MyApp Host, SharedPreferences pref) {
        // 保存设置
        SharedPreferences.Editor editor = pref.edit();
        // 玩家的位字段、对局数和积分
        for (int i = 0; i < 4; i++) {
            // Copies the current sort mode from MyApp into the flags first, so the saved word
            // matches what loadPreferences pushes back into MyApp.
            playerFlags[i] = setBitField(playerFlags[i], PLAYER_SORT_MASK, MyApp.GetSortMode(i), PLAYER_SORT_SHIFT);
            editor.putInt(stateKeys[i], playerFlags[i]);
            editor.putInt(fightKeys[i], playerStats[i]);
            editor.putInt(scoreKeys[i], playerScores[i]);
            editor.putInt(fightKeys[i + 4], playerStats[i + 4]);
            editor.putInt(scoreKeys[i + 4], playerScores[i + 4]);
        }
        // Zero means no launch time has been saved yet, so the first save stamps the current time
        // and later saves keep it.
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunchTime);
        }
        // 各个选项
        editor.putBoolean(KEY_NAGGING_BOTS, naggingBots);
        editor.putBoolean(KEY_PROMPT_NOTES, promptNotes);
        editor.putBoolean(KEY_FAST_DEALING, fastDealing);
        editor.putBoolean(KEY_SOUND_EFFECT, soundEffect);
        editor.putBoolean(KEY_MUSIC_EFFECT, musicEffect);
        editor.putBoolean(KEY_TEXT2_SPEECH, text2Speech);
        editor.putBoolean(KEY_AUTO_PICKING, autoPicking);
        // 已经玩了不少局，提示对程序做个评价
        if (!pref.getBoolean(KEY_RATING_READY, false) &&
                getGameCount(getFaceIndex(mePlayer)) >= 16) {
            Globals.starToRate(Host, editor, Host.getString(R.string.app_name));
        }
        // 保存
        editor.apply();
    }

    /**
     * Every read uses the current static value as its default, so missing keys keep the initial
     * values declared below.
     */
    public static void loadPreferences(SharedPreferences pref) {
        // 恢复设置
        for (int i = 0; i < 4; i++) {
            // 玩家的位字段、对局数和积分
            playerFlags[i] = pref.getInt(stateKeys[i], playerFlags[i]);
            playerStats[i] = pref.getInt(fightKeys[i], playerStats[i]);
            playerScores[i] = pref.getInt(scoreKeys[i], playerScores[i]);
            // The sort mode held in bits 3 to 5 of the flags is handed back to MyApp, the reverse
            // of the step in savePreferences.
            MyApp.SetSortMode(i, (playerFlags[i] & PLAYER_SORT_MASK) >> PLAYER_SORT_SHIFT);
            playerStats[i + 4] = pref.getInt(fightKeys[i + 4], playerStats[i + 4]);
            playerScores[i + 4] = pref.getInt(scoreKeys[i + 4], playerScores[i + 4]);
        }
        // 第一次启动的时间
        firstLaunchTime = pref.getLong(KEY_FIRST_LAUNCH, firstLaunchTime);
        // 各个选项
        naggingBots = pref.getBoolean(KEY_NAGGING_BOTS, naggingBots);
        promptNotes = pref.getBoolean(KEY_PROMPT_NOTES, promptNotes);
        fastDealing = pref.getBoolean(KEY_FAST_DEALING, fastDealing);
        soundEffect = pref.getBoolean(KEY_SOUND_EFFECT, soundEffect);
        musicEffect = pref.getBoolean(KEY_MUSIC_EFFECT, musicEffect);
        text2Speech = pref.getBoolean(KEY_TEXT2_SPEECH, text2Speech);
        autoPicking = pref.getBoolean(KEY_AUTO_PICKING, autoPicking);
    }

    // 清除各种状态标志，resetMenu 为真时也清除 menuPending
    public static void resetRound(boolean resetMenu) {
        Globals.tapPending = false;
        Globals.dragPending = false;
        if (resetMenu) Globals.menuPending = false;
        Globals.holdPending = false;
        // Resetting a round always sets the touched area back to 16.
        touchedArea = 16;
    }

    /**
     * Restarts the turn clock by setting both PlayState.turnStartTime and lastActionTime to
     * Globals.nowMillis. Passing true also clears the step count of the hand.
     */
    public static void resetTurnState(boolean resetHand) {
        turnCounter = 0;
        PlayState.turnStartTime = lastActionTime = Globals.nowMillis;
        PlayState.turnStarted = false;
        if (resetHand) PlayState.turnSteps = 0;
    }

    // 差值取模后按比例缩放，再加上偏移量
    public static float scaledValue(int diff, int mod, int period, int offset, int scale) {
        // Java's % keeps the sign of the dividend. Example: diff 25, mod 5, period 8, scale 3,
        // offset 10 gives 20 % 8 = 4, and 4 * 3 + 10 = 22. With diff 3 the remainder is -2, giving
        // 4.
        return (float) ((diff - mod) % period) * scale + offset;
    }

    // 差值整除后按比例缩放，再加上偏移量
    public static float scaledValueDiv(int diff, int mod, int period, int offset, int scale) {
        // Integer division truncates toward zero before scaling. With diff 25, mod 5, period 8,
        // scale 3 and offset 10, 20 / 8 = 2 gives 16.
        return (float) ((diff - mod) / period) * scale + offset;
    }

    // 更新位字段
    public static int setBitField(int data, int mask, int code, int shift) {
        // Clears the masked bits, then inserts the shifted code; bits of code that fall outside
        // the mask are dropped. Example: data 965, mask 0x38, code 2, shift 3 gives 965 | 16 =
        // 981.
        return (data & ~mask) | ((code << shift) & mask);
    }

    // 玩家的脸谱编号
    public static int getFaceIndex(int index) {
        // The argument is a seat (0 to 3), and the value from the low 3 bits of its flags indexes
        // the face-keyed arrays.
        return (playerFlags[index] & PLAYER_FACE_MASK) >> PLAYER_FACE_SHIFT;
    }

    // 牌友的等级
    public static int getLevel(int index) {
        // The argument is a face index. The level sits in bits 26 to 30, so it ranges from 0 to
        // 31.
        return (playerStats[index] & PLAYER_LEVEL_MASK) >> PLAYER_LEVEL_SHIFT;
    }

    public static int getMyRank() {
        return (playerFlags[mePlayer] & PLAYER_RANK_MASK) >> PLAYER_RANK_SHIFT;
    }

    // 对局数
    public static int getGameCount(int index) {
        // The game count uses the low 26 bits of the stats word, with the level stored above them.
        return (playerStats[index] & PLAYER_COUNT_MASK) >> PLAYER_COUNT_SHIFT;
    }

    // 轮次提示文字
    public static String getRoundLabel() {
        // Any roundState other than 1 shows the talk_a002 string.
        return roundState == 1 ? Globals.resources.getString(R.string.new_round)
                : Globals.resources.getString(R.string.talk_a002);
    }

    // 在对话框中填入玩家的个人信息
    public static void fillPlayerDialog(AlertDialog ad, int index) {
        // 取得该玩家的脸谱编号
        int j = getFaceIndex(index);
        // 脸谱
        TextView textView = Objects.requireNonNull(ad.findViewById(R.id.player_face));
        textView.setText(b_2.a().a(faceNames[j]));
        // 昵称
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_name));
        textView.setText(playerNames[j]);
        // 年龄
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_age));
        textView.setText(playerAges[j]);
        // 等级和头衔
        int level = getLevel(j);
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_level));
        textView.setText(String.valueOf(level));
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_title));
        // levelTitles is indexed by the stored level, so the stored level has to stay within the
        // titles loaded for it.
        textView.setText(levelTitles[level]);
        // 对局数
        int count = getGameCount(j);
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_fight));
        textView.setText(NumberFormat.getIntegerInstance().format(count));
        // 累计积分
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_score));
        textView.setText(NumberFormat.getIntegerInstance().format(playerScores[j]));
        // 自我介绍
        textView = Objects.requireNonNull(ad.findViewById(R.id.value_intro));
        textView.setText(playerIntros[j]);
    }

    // 重置游戏数据
    public static void resetGame() {
        MyApp.ResetGameData(mePlayer);
        resetTurnState(true);
    }

    // 一局结束时按剩余手牌数结算积分，更新对局数和等级
    public static void settleScores() {
        // currentPlayer is the seat treated as the winner of the hand. Its pending score starts at
        // 0 and collects the negated penalty of every other seat.
        pendingScores[currentPlayer] = 0;
        for (int i = 0; i < 4; i++) {
            int seat = (mePlayer + i) % 4;
            int size = MyApp.GetHandSize(seat);
            if (size >= 27) {
                // The penalty per card grows with the cards left: 1 to 13 cards cost 1 each, 14 to
                // 20 cost 2, 21 to 26 cost 3 and 27 or more cost 4. For example, 5, 14 and 27
                // cards give -5, -28 and -108, so the winner gains 141.
                pendingScores[seat] = size * -4;
            } else if (size > 20) {
                pendingScores[seat] = size * -3;
            } else if (size > 13) {
                pendingScores[seat] = size * -2;
            } else if (size > 0) {
                pendingScores[seat] = -size;
            }
            int face = getFaceIndex(seat);
            // Scores accumulate per face while pending scores are kept per seat. Every seat, the
            // winner included, has its game count raised by one.
            if (seat != currentPlayer) {
                playerScores[face] += pendingScores[seat];
                pendingScores[currentPlayer] -= pendingScores[seat];
            }
            playerStats[face] = setBitField(playerStats[face], PLAYER_COUNT_MASK, getGameCount(face) + 1,
                    PLAYER_COUNT_SHIFT);
        }
        int face = getFaceIndex(currentPlayer);
        playerScores[face] += pendingScores[currentPlayer];
        // Scans from the highest threshold down to just above the current level. The first
        // threshold reached sets the new level, so several levels can be gained at once, and the
        // level never falls.
        int level = getLevel(face);
        // 积分达到更高等级的下限时升级并显示提示
        for (int i = levelThresholds.length - 1; i > level; i--) {
            if (playerScores[face] >= levelThresholds[i]) {
                String s = Globals.resources.getString(R.string.talk_level) + "<font color='#FFFF00'>"
                        + levelTitles[i] + "</font>" + Globals.resources.getString(R.string.talk_end);
                // The promotion message goes to the winner's status view as coloured HTML.
                statusViews[currentPlayer].setText(Html.fromHtml(s));
                statusViews[currentPlayer].setVisibility(View.VISIBLE);
                level = i;
                break;
            }
        }
        playerStats[face] = setBitField(playerStats[face], PLAYER_LEVEL_MASK, level, PLAYER_LEVEL_SHIFT);
    }

    // 在后台自动选牌
    public static void startAutoPick(int player) {
        MyApp.SetAutoReady(player, false);
        // 在后台启动自动选牌的工作程序
        new GameUi().execute(player);
    }

    @Override
    public Void doInBackground(Integer... player) {
        // 自动选牌
        MyApp.AutoPickCards(player[0]);
        return null;
    }

    // 显示状态信息
    public static void showStatus(int player, String text, boolean spoken) {
        lastActionTime = Globals.nowMillis;
        // 显示状态
        statusViews[player].setText(text);
        statusViews[player].setVisibility(View.VISIBLE);
        // 需要时朗读出来
        if (spoken) MyApp.speak(text, 0);
    }

    // 隐藏状态信息
    public static void hideStatus(int player) {
        // A negative player hides all four status views. Otherwise, a view is cleared only if it is
        // currently visible.
        if (player < 0) {
            // 隐藏所有状态
            for (int j = 0; j < 4; j++) {
                statusViews[j].setVisibility(View.INVISIBLE);
                statusViews[j].setText("");
            }
        } else if (statusViews[player].getVisibility() == View.VISIBLE) {
            // 隐藏一个特定的状态
            statusViews[player].setVisibility(View.INVISIBLE);
            statusViews[player].setText("");
        }
    }

    public static int seatIndex;
    // 每个玩家一个状态显示窗口
    public static TextView[] statusViews = new TextView[4];
    // 牌点的文字标签
    public static final String[] rankLabels = {
            "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2", "\u26C4", "\uD83D\uDC51"
    };
    // 每种花色对应一个符号
    public static final String[] suitSymbols = {"\u2663", "\u2666", "\u2665", "\u2660"};
    public static final int[] suitColors = {Color.RED, Color.GREEN, Color.YELLOW, Color.MAGENTA};
    // 背景音乐
    public static final int[] songResIds = {
            R.raw.cai_cha_pu_die, R.raw.du_qing, R.raw.he_ri_jun_zai_lai, R.raw.jiu_jiu_yan_yang_tian,
            R.raw.lu_zai_he_fang, R.raw.meng_tuo_ling, R.raw.muo_li_hua, R.raw.qing_qing_he_bian_cao,
            R.raw.song_bie, R.raw.tan_shi_sheng, R.raw.tian_bu_gua_feng, R.raw.tian_mi_mi,
            R.raw.tong_nian, R.raw.wan_ning_mei, R.raw.xiao_cheng_gu_shi, R.raw.yao_lan_qu,
            R.raw.yi_jian_mei, R.raw.zi_zhu_diao
    };
    public static int retryCount;
    public static int[]     levelThresholds;    // 排名等级的积分下限
    public static String[]  levelTitles;        // 排名等级显示的文字
    public static String[]  playerIntros;       // 玩家的自我介绍
    public static String[]  playerAges;         // 玩家的年龄
    public static String[]  playerNames;        // 玩家的昵称
    public static String[]  faceNames;          // 玩家的脸谱
    // 卡牌图像的 PNG 文件名
    public static final String[] cardImageFiles = {
            "c13lj.png", "c14bj.png",
            "c00b1.png", "c00b2.png", "c00b3.png", "c00b4.png", "c00b5.png", "c00b6.png",
            "c01bc.png", "c01bd.png", "c01bh.png", "c01bs.png",
            "c09jc.png", "c09jd.png", "c09jh.png", "c09js.png",
            "c10qc.png", "c10qd.png", "c10qh.png", "c10qs.png",
            "c11kc.png", "c11kd.png", "c11kh.png", "c11ks.png",
            "c12a0.png", "c12a1.png", "c12a2.png", "c12a3.png",
            "c12d0.png", "c12d1.png", "c12d2.png", "c12d3.png",
            "load0.png", "load1.png", "load2.png", "load3.png"
    };
    public static final int cardImageCount = cardImageFiles.length;
    public static final int totalImageCount = cardImageCount + 8;
    // 八个牌友的累计积分，保存在偏好设置中
    public static int[] playerScores = {0, 70, 100, 200, 0, 70, 100, 200};
    // 八个牌友的对局数和等级，保存在偏好设置中
    public static int[] playerStats  = {0, 67108865, 134217730, 201326595, 0, 67108865, 134217730, 201326595};
    // 四个玩家的位字段：脸谱、性别、排序方式等
    public static int[] playerFlags  = {960, 965, 966, 963 };

    // 本局各玩家的得分
    public static int[] pendingScores = new int[4];
    public static int turnCounter = 0;
    public static long lastActionTime = 0L;
    // 第一次启动的时间
    public static long firstLaunchTime = 0L;
    /**
     * Set back to 16 by resetRound.
     */
    public static int touchedArea = 16;
    // 偏好设置的键
    public static final String KEY_RATING_READY = "KEY_RATING_READY";
    public static final String KEY_FIRST_LAUNCH = "FIRST_LAUNCH";
    public static final String KEY_NAGGING_BOTS = "NAGGING_BOTS";
    public static final String KEY_PROMPT_NOTES = "PROMPT_NOTES";
    public static final String KEY_FAST_DEALING = "FAST_DEALING";
    public static final String KEY_SOUND_EFFECT = "SOUND_EFFECT";
    public static final String KEY_MUSIC_EFFECT = "MUSIC_EFFECT";
    public static final String KEY_TEXT2_SPEECH = "TEXT2_SPEECH";
    public static final String KEY_AUTO_PICKING = "AUTO_PICKING";
    // 各玩家数据在偏好设置中的键
    public static final String[] stateKeys = {"STATE0", "STATE1", "STATE2", "STATE3"};
    public static final String[] fightKeys = {"FIGHT0", "FIGHT1", "FIGHT2", "FIGHT3", "FIGHT4", "FIGHT5", "FIGHT6", "FIGHT7"};
    public static final String[] scoreKeys = {"SCORE0", "SCORE1", "SCORE2", "SCORE3", "SCORE4", "SCORE5", "SCORE6", "SCORE7"};
    // 电脑玩家是否唠叨
    public static boolean naggingBots = true;
    // 是否提示笔记
    public static boolean promptNotes = true;
    // 是否快速发牌
    public static boolean fastDealing = true;
    // 是否播放音效
    public static boolean soundEffect = true;
    // 是否播放背景音乐
    public static boolean musicEffect = true;
    // 是否文字转语音
    public static boolean text2Speech = true;
    // 是否自动选牌
    public static boolean autoPicking = true;
    // 玩家对话框中的自动选牌开关
    public static boolean autoPick = false;
    // 上一次的自动选牌开关
    public static boolean autoPickPrev = false;
    /**
     * The player dialog's auto-pick switch is enabled only while this is 4.
     */
    public static int activeState = 0;
    public static int currentPlayer = 0;
    // 自己所在的座位
    public static int mePlayer = 0;
    public static int phase = 2;
    // 为 1 时表示新的一轮
    public static int roundState = 0;
    // 位字段的掩码和移位
    public static final int PLAYER_SORT_MASK = 0x0038;
    public static final int PLAYER_SORT_SHIFT = 3;
    public static final int PLAYER_RANK_MASK = 0x07C0;
    public static final int PLAYER_RANK_SHIFT = 6;
    public static final int PLAYER_GENDER_MASK = 0x0004;
    public static final int PLAYER_GENDER_SHIFT = 2;
    public static final int PLAYER_FACE_MASK = 0x0007;
    public static final int PLAYER_FACE_SHIFT = 0;
    public static final int PLAYER_LEVEL_MASK = 0x7C000000;
    public static final int PLAYER_LEVEL_SHIFT = 26;
    public static final int PLAYER_COUNT_MASK = 0x03FFFFFF;
    public static final int PLAYER_COUNT_SHIFT = 0;

    public static int firstPlayer = 0;

}
