/*
 * Native game engine of the card game: two decks with jokers (108 cards),
 * four seats of 27 cards, the plays of this game, hand sorting, picking and
 * the computer seats' choice, plus the timing of the sound effects.
 *
 * A card is one byte: rank * 4 + suit (ranks 0..14 = 3 4 5 6 7 8 9 10 J Q K A 2,
 * small joker, big joker; the small joker has suit 0, the big one suit 1),
 * with the HELD bit set while it is picked. Slots 0..3 are the seats' hands,
 * slots 4..SLOTS-1 the plays of this game, 4 the latest; a play's cards all
 * carry the HELD bit, so "held cards" means the same for both kinds of slot.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_brabelio_pokerrunsfast_MyApp_##name
#define SLOTS 24
#define HELD 64
#define RANK(card) ((card) >> 2 & 15)
/* chain, pairs, trios and boats: runs of ranks whose size is a count */
#define RUN(t) ((t) & 1 && (t) < 8)

typedef struct {
    unsigned char card[27], n, who, lead;
} Slot;

static Slot slot[SLOTS];
static unsigned char deck[108];
static int sortIndex[4], flipSort[4], ready[4], me, played;
static int soundMs[16];
static long long soundEnd[16];

static long long nowMs(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Counts the cards of each rank in c (the held ones only when held); returns how many. */
static int count(const Slot *p, int *c, int held)
{
    int i, n = 0;
    memset(c, 0, 15 * sizeof(int));
    for (i = 0; i < p->n; i++)
        if (!held || p->card[i] & HELD)
            c[RANK(p->card[i])]++, n++;
    return n;
}

/* Size that goes with a play's item: chain length, number of pairs/trios/boats, bomb cards. */
static int size(int t, int item)
{
    return t == 8 ? item + 4 : t == 1 ? item + 5 : RUN(t) ? item + 2 : 0;
}

/* Type of the held cards of a slot (10 when they make no play), with its item and rank. */
static int classify(const Slot *p, int *item, int *rank)
{
    int c[15], k[9] = {0}, n = count(p, c, 1), r, d = 0, lo = 0, hi = 0, lo3 = 0, hi3 = 0, e;

    for (r = 14; r >= 0; r--)
        if (c[r]) {
            if (!d++) hi = r;
            lo = r;
            k[c[r]]++;
            if (c[r] == 3) {
                if (!hi3) hi3 = r;
                lo3 = r;
            }
        }
    *item = 0;
    *rank = hi;
    if (!n)
        return 10;
    if (d == 1) {               /* one rank: solo, pair, trio or bomb */
        if (n < 4)
            return n * 2 - 2;
        *item = n - 4;
        return 8;
    }
    if (n == 4 && c[13] == 2 && c[14] == 2)
        return 9;
    /* chain, pairs, trios: the same count on consecutive ranks within 3..A */
    e = c[hi];
    if (k[e] == d && e < 4 && hi < 12 && hi - lo + 1 == d && (e > 1 || d > 4)) {
        *item = d - (e > 1 ? 2 : 5);
        return e * 2 - 1;
    }
    /* boat(s): k consecutive trios and k pairs of other ranks */
    *rank = hi3;
    if (k[3] == k[2] && k[3] * 2 == d && hi3 - lo3 + 1 == k[3] && (k[3] == 1 || hi3 < 12)) {
        *item = k[3] > 1 ? k[3] - 2 : 0;
        return k[3] > 1 ? 7 : 6;
    }
    return 10;
}

/* Whether play t/item/rank beats the play lt/li/lr. */
static int beats(int t, int item, int rank, int lt, int li, int lr)
{
    if (t == 9)
        return 1;
    if (t == 8)
        return lt < 8 || (lt == 8 && (item > li || (item == li && rank > lr)));
    return t == lt && item == li && rank > lr;
}

/* A seat leads freely when nothing was played yet or the others passed on its play. */
static int leads(int s)
{
    return !slot[4].n || slot[4].who == s;
}

static void hold(int s, int up)
{
    Slot *p = &slot[s];
    int i;
    for (i = 0; i < p->n; i++)
        p->card[i] = up ? p->card[i] | HELD : p->card[i] & ~HELD;
}

/*
 * Whether seat s has the play of type t, size n (as GetPickItem takes it) and rank r;
 * with mark it holds exactly those cards. The pairs of boats are the lowest other ranks.
 */
static int build(int s, int t, int n, int r, int mark)
{
    static const char per[] = {1, 1, 2, 2, 3, 3, 3, 3};
    Slot *p = &slot[s];
    int c[15], need[15] = {0}, i, k = RUN(t) ? n : 1, pairs = t == 6 || t == 7 ? k : 0;

    count(p, c, 0);
    if (t == 9) {
        if (r < 14)
            return 0;
        need[13] = need[14] = 2;
    } else {
        if (k > r + 1 || (RUN(t) ? k < size(t, 0) || r > 11 : t == 8 && (n < 4 || n > 8)))
            return 0;
        for (i = r - k + 1; i <= r; i++)
            need[i] = t == 8 ? n : per[t];
        for (i = 0; pairs && i < 15; i++)
            if (!need[i] && c[i] > 1)
                need[i] = 2, pairs--;
        if (pairs)
            return 0;
    }
    for (i = 0; i < 15; i++)
        if (c[i] < need[i])
            return 0;
    for (i = 0; mark && i < p->n; i++) {
        if (need[RANK(p->card[i])]-- > 0)
            p->card[i] |= HELD;
        else
            p->card[i] &= ~HELD;
    }
    return 1;
}

/* Lowest rank of a play t/n that seat s has and may play now; 15 when none. */
static int lowest(int s, int t, int n)
{
    int r, li, lr, lt = classify(&slot[4], &li, &lr);
    for (r = 0; r < 15; r++)
        if (build(s, t, n, r, 0) && (leads(s) || beats(t, n - size(t, 0), r, lt, li, lr)))
            return r;
    return 15;
}

/* Holds the lowest play t/n that seat s may play now; 0 when it has none. */
static int pick(int s, int t, int n)
{
    int r = lowest(s, t, n);
    return r < 15 && build(s, t, n, r, 1);
}

/* Longest run of ranks 3..A with at least m cards each; a 2 or a joker counts as 1. */
static int most(int s, int m)
{
    int c[15], r, len = 0, best = 0;
    count(&slot[s], c, 0);
    for (r = 0; r < 15; r++) {
        len = c[r] < m ? 0 : r < 12 ? len + 1 : 1;
        if (best < len)
            best = len;
    }
    return best;
}

/*
 * Sorts a slot by index: 0 rank, 1 type (nuke, bomb, trio, pair, chain, solo),
 * 2 freq (cards of its rank, most first), 3 suit; flip reverses the order.
 * Ties go by rank and suit; held flags travel with their cards.
 */
static void sortCards(Slot *p, int index, int flip)
{
    int c[15], kind[15], key[27], i, j, k, r;
    unsigned char x;

    count(p, c, 0);
    for (r = 0; r < 15; r++)
        kind[r] = c[r] > 3 ? 4 : c[r] > 1 ? c[r] : 0;
    if (c[13] > 1 && c[14] > 1)
        kind[13] = kind[14] = 5;
    /* single cards within a run of 5+ ranks make chains */
    for (i = r = 0; r < 13; r++)
        if (!c[r] || r == 12) {
            if (r - i > 4)
                for (; i < r; i++)
                    if (c[i] == 1)
                        kind[i] = 1;
            i = r + 1;
        }
    for (i = 0; i < p->n; i++) {
        x = p->card[i];
        r = RANK(x);
        k = x & 63;
        k = index == 1 ? (5 - kind[r]) * 64 + k : index == 2 ? (8 - c[r]) * 64 + k :
            index == 3 ? (x & 3) * 16 + r : k;
        if (flip)
            k = -k;
        for (j = i; j > 0 && key[j - 1] > k; j--) {
            key[j] = key[j - 1];
            p->card[j] = p->card[j - 1];
        }
        key[j] = k;
        p->card[j] = x;
    }
}

JNI(void, ResetGameData)(JNIEnv *env, jclass cls, jint seat)
{
    int i, j;
    unsigned char x;

    memset(slot, 0, sizeof slot);
    me = seat;
    played = 0;
    /* two decks of 52 cards and two jokers each, shuffled by Fisher-Yates */
    for (i = 0; i < 108; i++) {
        j = i % 54;
        deck[i] = j < 52 ? j : j == 52 ? 52 : 57;
    }
    for (i = 107; i > 0; i--) {
        j = rand() % (i + 1);
        x = deck[i];
        deck[i] = deck[j];
        deck[j] = x;
    }
}

JNI(void, InitPokerGame)(JNIEnv *env, jclass cls, jint seat)
{
    srand(time(NULL) ^ nowMs());
    Java_brabelio_pokerrunsfast_MyApp_ResetGameData(env, cls, seat);
}

JNI(jboolean, DrawOneCard)(JNIEnv *env, jclass cls, jint s, jint n)
{
    Slot *p = &slot[s];
    p->card[p->n++] = deck[n];
    sortCards(p, sortIndex[s], flipSort[s]);
    return n == 107;
}

JNI(jint, GetHandSize)(JNIEnv *env, jclass cls, jint s)
{
    return slot[s].n;
}

JNI(jint, GetCardRank)(JNIEnv *env, jclass cls, jint s, jint j)
{
    return RANK(slot[s].card[j]);
}

JNI(jint, GetCardSuit)(JNIEnv *env, jclass cls, jint s, jint j)
{
    return slot[s].card[j] & 3;
}

JNI(jint, GetHeldSize)(JNIEnv *env, jclass cls, jint s)
{
    int c[15];
    return count(&slot[s], c, 1);
}

JNI(jint, GetHeldType)(JNIEnv *env, jclass cls, jint s)
{
    int item, rank;
    return classify(&slot[s], &item, &rank);
}

JNI(jint, GetHeldItem)(JNIEnv *env, jclass cls, jint s)
{
    int item, rank;
    classify(&slot[s], &item, &rank);
    return item;
}

JNI(jint, GetHeldRank)(JNIEnv *env, jclass cls, jint s)
{
    int item, rank;
    classify(&slot[s], &item, &rank);
    return rank;
}

JNI(jboolean, IsPureChain)(JNIEnv *env, jclass cls, jint s)
{
    Slot *p = &slot[s];
    int i, suits = 0, item, rank;
    for (i = 0; i < p->n; i++)
        if (p->card[i] & HELD)
            suits |= 1 << (p->card[i] & 3);
    return classify(p, &item, &rank) == 1 && !(suits & (suits - 1));
}

JNI(jint, GetPlayerId)(JNIEnv *env, jclass cls, jint s)
{
    return slot[s].who;
}

JNI(jboolean, IsNewRound)(JNIEnv *env, jclass cls, jint s)
{
    return slot[s].lead;
}

JNI(jint, GetMaxHistory)(JNIEnv *env, jclass cls)
{
    return SLOTS - 1;
}

JNI(jint, GetPlayedCards)(JNIEnv *env, jclass cls)
{
    return played;
}

JNI(jint, GetLastPlayer)(JNIEnv *env, jclass cls)
{
    return slot[4].n ? slot[4].who : -1;
}

JNI(jboolean, IsLastPlayer)(JNIEnv *env, jclass cls, jint s)
{
    return slot[4].n && slot[4].who == s;
}

JNI(jboolean, IsGameOver)(JNIEnv *env, jclass cls)
{
    return played && (!slot[0].n || !slot[1].n || !slot[2].n || !slot[3].n);
}

JNI(jboolean, CanPlayBeat)(JNIEnv *env, jclass cls, jint s)
{
    int t, item, rank, li, lr, lt = classify(&slot[4], &li, &lr);
    t = classify(&slot[s], &item, &rank);
    return t < 10 && (leads(s) || beats(t, item, rank, lt, li, lr));
}

/*
 * Moves the held cards into slot 4 (older plays shift up), or passes when none are held.
 * The rest of the hand is sorted again (kinds and counts change); the play goes by index.
 */
JNI(void, PlayHeldSort)(JNIEnv *env, jclass cls, jint s, jint index)
{
    Slot *p = &slot[s], *h = &slot[4];
    int c[15], i, n = 0, lead = leads(s);

    if (!count(p, c, 1))
        return;
    memmove(h + 1, h, (SLOTS - 5) * sizeof(Slot));
    h->n = 0;
    h->who = s;
    h->lead = lead;
    for (i = 0; i < p->n; i++)
        if (p->card[i] & HELD)
            h->card[h->n++] = p->card[i];
        else
            p->card[n++] = p->card[i];
    p->n = n;
    played += h->n;
    sortCards(p, sortIndex[s], flipSort[s]);
    sortCards(h, index & 3, 0);
}

JNI(void, FlipHeldSort)(JNIEnv *env, jclass cls, jint s, jint j)
{
    slot[s].card[j] ^= HELD;
}

JNI(void, HoldAllCards)(JNIEnv *env, jclass cls, jint s, jboolean up)
{
    hold(s, up);
}

JNI(jint, GetPlayerPlan)(JNIEnv *env, jclass cls, jint s)
{
    int i, plan = 0;
    for (i = 0; i < slot[s].n; i++)
        if (slot[s].card[i] & HELD)
            plan |= 1 << i;
    return plan;
}

JNI(void, SetSortIndex)(JNIEnv *env, jclass cls, jint s, jint i)
{
    if (i == 4)
        flipSort[s] = !flipSort[s];
    else
        sortIndex[s] = i;
}

JNI(jint, GetSortIndex)(JNIEnv *env, jclass cls, jint s)
{
    return sortIndex[s];
}

JNI(jboolean, IsFlipSort)(JNIEnv *env, jclass cls, jint s)
{
    return flipSort[s];
}

JNI(jint, GetSortMode)(JNIEnv *env, jclass cls, jint s)
{
    return sortIndex[s] + flipSort[s] * 4;
}

JNI(void, SetSortMode)(JNIEnv *env, jclass cls, jint s, jint mode)
{
    sortIndex[s] = mode & 3;
    flipSort[s] = mode >> 2 & 1;
}

JNI(jint, SortPlayerCards)(JNIEnv *env, jclass cls, jint s)
{
    sortCards(&slot[s], sortIndex[s], flipSort[s]);
    return slot[s].n;
}

JNI(jint, GetPickItem)(JNIEnv *env, jclass cls, jint t, jint n)
{
    return (t * 16 + n) * 16 + lowest(me, t, n);
}

JNI(void, PickPlayerCards)(JNIEnv *env, jclass cls, jint s, jint item)
{
    hold(s, 0);
    if ((item & 15) < 15)
        build(s, item >> 8, item >> 4 & 15, item & 15, 1);
}

JNI(jint, GetMaxChain)(JNIEnv *env, jclass cls, jint s)
{
    return most(s, 1);
}

JNI(jint, GetMaxPairs)(JNIEnv *env, jclass cls, jint s)
{
    return most(s, 2);
}

JNI(jint, GetMaxTrios)(JNIEnv *env, jclass cls, jint s)
{
    return most(s, 3);
}

/* k boats need k consecutive trios and k pairs of other ranks. */
JNI(jint, GetMaxBoats)(JNIEnv *env, jclass cls, jint s)
{
    int c[15], r, pairs = 0, k = most(s, 3);
    count(&slot[s], c, 0);
    for (r = 0; r < 15; r++)
        pairs += c[r] > 1;
    return k < pairs / 2 ? k : pairs / 2;
}

JNI(jint, GetMaxBomb)(JNIEnv *env, jclass cls, jint s)
{
    int c[15], r, m = 0;
    count(&slot[s], c, 0);
    for (r = 0; r < 15; r++)
        if (m < c[r])
            m = c[r];
    return m;
}

JNI(jboolean, HasNukeType)(JNIEnv *env, jclass cls, jint s)
{
    int c[15];
    count(&slot[s], c, 0);
    return c[13] > 1 && c[14] > 1;
}

/*
 * Runs off the UI thread, so it only touches seat s's hand and ready flag.
 * Leading: the longest chain, pairs or trios that starts at the lowest rank, else
 * that rank's whole group (a trio takes the lowest pair as a boat).
 * Following: the lowest play of the same kind that beats the table, else the
 * smallest bomb that does, else the nuke, else nothing (a pass).
 */
JNI(void, AutoPickCards)(JNIEnv *env, jclass cls, jint s)
{
    int c[15], k, n, r, li, lr, lt = classify(&slot[4], &li, &lr);

    hold(s, 0);
    if (!leads(s)) {
        if (!pick(s, lt, size(lt, li))) {
            for (n = 4; n < 9 && !pick(s, 8, n); n++)
                ;
            if (n > 8)
                pick(s, 9, 0);
        }
    } else if (count(&slot[s], c, 0)) {
        for (r = 0; !c[r]; r++)
            ;
        n = c[r];
        for (k = 12; k > 1 && !(n < 4 && build(s, n * 2 - 1, k, r + k - 1, 1)); k--)
            ;
        if (k < 2 && (n != 3 || !build(s, 6, 0, r, 1)))
            build(s, n > 3 ? 8 : n * 2 - 2, n, r, 1);
    }
    __atomic_store_n(&ready[s], 1, __ATOMIC_RELEASE);
}

JNI(void, SetAutoReady)(JNIEnv *env, jclass cls, jint s, jboolean set)
{
    __atomic_store_n(&ready[s], set, __ATOMIC_RELEASE);
}

JNI(jboolean, IsAutoReady)(JNIEnv *env, jclass cls, jint s)
{
    return __atomic_load_n(&ready[s], __ATOMIC_ACQUIRE);
}

/* The output's sample rate and buffer size: no audio device is written here, so none is kept. */
JNI(void, InitSound)(JNIEnv *env, jclass cls, jint rate, jint frames)
{
}

/* Reads sound00.wav .. sound15.wav from the assets; a sound's length comes from its WAV header. */
JNI(void, LoadSounds)(JNIEnv *env, jclass cls, jobject assets)
{
    jclass in = (*env)->FindClass(env, "java/io/InputStream");
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assets), "open",
                                         "(Ljava/lang/String;)Ljava/io/InputStream;");
    jmethodID readId = (*env)->GetMethodID(env, in, "read", "([B)I");
    jmethodID closeId = (*env)->GetMethodID(env, in, "close", "()V");
    jbyteArray buf = (*env)->NewByteArray(env, 4096);
    unsigned char h[512];
    char name[16];
    int i, k, o, total;
    unsigned len, byteRate;
    jstring path;
    jobject stream;

    for (i = 0; i < 16; i++) {
        snprintf(name, sizeof name, "sound%02d.wav", i);
        path = (*env)->NewStringUTF(env, name);
        stream = (*env)->CallObjectMethod(env, assets, open, path);
        if (!stream)
            return;
        /* keep the first bytes for the header, count the rest */
        for (total = 0; (k = (*env)->CallIntMethod(env, stream, readId, buf)) >= 0; total += k)
            if (total < (int) sizeof h)
                (*env)->GetByteArrayRegion(env, buf, 0, k < (int) sizeof h - total ? k : (int) sizeof h - total,
                                           (jbyte *) h + total);
        (*env)->CallVoidMethod(env, stream, closeId);
        (*env)->DeleteLocalRef(env, stream);
        (*env)->DeleteLocalRef(env, path);
        if (total > (int) sizeof h)
            total = sizeof h;
        /* walk the RIFF chunks: "fmt " gives the byte rate, "data" the size */
        for (o = 12, byteRate = 0; o + 8 <= total; o += 8 + len + (len & 1)) {
            len = h[o + 4] | h[o + 5] << 8 | h[o + 6] << 16 | (unsigned) h[o + 7] << 24;
            if (!memcmp(h + o, "fmt ", 4) && o + 20 <= total)
                byteRate = h[o + 16] | h[o + 17] << 8 | h[o + 18] << 16 | (unsigned) h[o + 19] << 24;
            if (!memcmp(h + o, "data", 4)) {
                if (byteRate)
                    soundMs[i] = len * 1000LL / byteRate;
                break;
            }
        }
    }
}

JNI(void, PlaySound)(JNIEnv *env, jclass cls, jint i, jint loop)
{
    soundEnd[i] = nowMs() + soundMs[i];
}

JNI(jboolean, IsNotPlaying)(JNIEnv *env, jclass cls, jint i)
{
    return nowMs() >= soundEnd[i];
}
