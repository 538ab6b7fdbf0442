/*
 * Stand-in for the camera's native library libov780wifi (the camera maker's decoder library, not to be had
 * here). It does the work that OV780wifi asks of it for the views 0 to 3, against the camera stand-in
 * (stubs/camera/CameraStub.java), over TCP. Each message is [type:1][length:4, big-endian][payload]:
 *   to the camera:   'P' a setting: [setting:1][value:4][value2:4], values big-endian
 *                    'U' the bytes of a user command (nativeUDC2)
 *   from the camera: 'V' a frame: [width:2][height:2] then width*height RGB565 pixels, little-endian
 *                    'A' sound: [rate:4][channels:1] then 16-bit little-endian PCM
 *                    'U' the answer to a user command
 * The frames reach OV780wifi.setVoutSize / GL10displayCallback, the sound initAout / playAudio, the answers
 * usr_ack_handler_cb, on a receiving thread for each view.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define NVIEWS 4
#define LINK_TIMEOUT_MS 3000
#define MAX_MESSAGE (4 << 20)

enum { SET_RES, SET_FRMRATE, SET_BITRATE, SET_ZOOM, SET_INFRARED, SET_BRIGHTNESS, SET_CONTRAST,
	SET_SATURATION, SET_FLIPMIRROR, NSETTINGS };

typedef struct {
	pthread_mutex_t lock;
	int working;            /* from nativeStart2 to nativeExit2 */
	int sock;               /* -1 when not connected */
	pthread_t thread;
	int has_thread;
	jobject activity;
	int idx;
	int settings[NSETTINGS][2];
	int has_setting[NSETTINGS];
	int width, height;      /* of the last frame */
	int aout_inited;
	long long last_rx;      /* ms, when something was last received */
	long long stat_start;
	int stat_frames;
	long long stat_bytes;
	char stat[128];
	int stat_changed;
	FILE *rec;
} View;

static JavaVM *jvm;
static View views[NVIEWS];
static int current_idx;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	for (int i = 0; i < NVIEWS; i++) {
		pthread_mutex_init(&views[i].lock, NULL);
		views[i].sock = -1;
		views[i].idx = i;
	}
	return JNI_VERSION_1_6;
}

static View *view(int idx)
{
	return (idx >= 0 && idx < NVIEWS) ? &views[idx] : NULL;
}

static void put32(unsigned char *p, int v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int get32(const unsigned char *p)
{
	return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

/* with the view's lock held */
static int send_message(View *v, char type, const void *payload, int length)
{
	unsigned char head[5];
	const unsigned char *parts[2] = { head, payload };
	int sizes[2] = { 5, length };
	if (v->sock < 0)
		return -1;
	head[0] = type;
	put32(head + 1, length);
	for (int k = 0; k < 2; k++) {
		for (int done = 0; done < sizes[k];) {
			ssize_t n = send(v->sock, parts[k] + done, sizes[k] - done, MSG_NOSIGNAL);
			if (n <= 0)
				return -1;
			done += n;
		}
	}
	return 0;
}

/* with the view's lock held */
static void send_setting(View *v, int setting)
{
	unsigned char p[9];
	p[0] = setting;
	put32(p + 1, v->settings[setting][0]);
	put32(p + 5, v->settings[setting][1]);
	send_message(v, 'P', p, sizeof p);
}

static void set_setting(int idx, int setting, int value, int value2)
{
	View *v = view(idx);
	if (!v)
		return;
	pthread_mutex_lock(&v->lock);
	v->settings[setting][0] = value;
	v->settings[setting][1] = value2;
	v->has_setting[setting] = 1;
	send_setting(v, setting);
	pthread_mutex_unlock(&v->lock);
}

static int read_full(int sock, unsigned char *buf, int length)
{
	for (int done = 0; done < length;) {
		ssize_t n = recv(sock, buf + done, length - done, 0);
		if (n <= 0)
			return -1;
		done += n;
	}
	return 0;
}

static jbyteArray byte_array(JNIEnv *env, const unsigned char *data, int length)
{
	jbyteArray a = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, a, 0, length, (const jbyte *) data);
	return a;
}

/* the statistics line: frame size, frames and kbit per second, made anew each second */
static void update_statistics(View *v, int is_frame, int length)
{
	long long now = now_ms();
	v->last_rx = now;
	v->stat_frames += is_frame;
	v->stat_bytes += length;
	if (now - v->stat_start >= 1000) {
		char line[128];
		long long span = now - v->stat_start;
		snprintf(line, sizeof line, "%dx%d %lld fps %lld kbps", v->width, v->height,
				v->stat_frames * 1000 / span, v->stat_bytes * 8 / span);
		if (strcmp(line, v->stat) != 0) {
			strcpy(v->stat, line);
			v->stat_changed = 1;
		}
		v->stat_start = now;
		v->stat_frames = 0;
		v->stat_bytes = 0;
	}
}

static void *receive_thread(void *arg)
{
	View *v = arg;
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, v->activity);
	jmethodID setVoutSize = (*env)->GetMethodID(env, cls, "setVoutSize", "(III)V");
	jmethodID display = (*env)->GetMethodID(env, cls, "GL10displayCallback", "([BI)V");
	jmethodID initAout = (*env)->GetMethodID(env, cls, "initAout", "(IIII)V");
	jmethodID playAudio = (*env)->GetMethodID(env, cls, "playAudio", "([BIII)V");
	jmethodID ack = (*env)->GetMethodID(env, cls, "usr_ack_handler_cb", "([BI)V");
	unsigned char head[5];
	unsigned char *p = NULL;

	while (read_full(v->sock, head, 5) == 0) {
		int length = get32(head + 1);
		if (length < 0 || length > MAX_MESSAGE)
			break;
		unsigned char *np = realloc(p, length ? length : 1);
		if (!np)
			break;
		p = np;
		if (read_full(v->sock, p, length) != 0)
			break;
		jbyteArray a = NULL;
		if (head[0] == 'V' && length >= 4) {
			int w = (p[0] << 8) | p[1], h = (p[2] << 8) | p[3], size = length - 4;
			if (size != w * h * 2)
				continue;
			pthread_mutex_lock(&v->lock);
			int changed = (w != v->width || h != v->height);
			v->width = w;
			v->height = h;
			update_statistics(v, 1, length);
			if (v->rec)
				fwrite(p + 4, 1, size, v->rec);
			pthread_mutex_unlock(&v->lock);
			if (changed)
				(*env)->CallVoidMethod(env, v->activity, setVoutSize, w, h, v->idx);
			a = byte_array(env, p + 4, size);
			(*env)->CallVoidMethod(env, v->activity, display, a, v->idx);
		} else if (head[0] == 'A' && length >= 5) {
			int rate = get32(p), channels = p[4] ? p[4] : 1, size = length - 5;
			int samples = size / 2 / channels;
			pthread_mutex_lock(&v->lock);
			update_statistics(v, 0, length);
			int first = !v->aout_inited;
			v->aout_inited = 1;
			pthread_mutex_unlock(&v->lock);
			if (first)
				(*env)->CallVoidMethod(env, v->activity, initAout, rate, channels, samples, v->idx);
			a = byte_array(env, p + 5, size);
			(*env)->CallVoidMethod(env, v->activity, playAudio, a, size, samples, v->idx);
		} else if (head[0] == 'U') {
			pthread_mutex_lock(&v->lock);
			update_statistics(v, 0, length);
			pthread_mutex_unlock(&v->lock);
			a = byte_array(env, p, length);
			(*env)->CallVoidMethod(env, v->activity, ack, a, length);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		if (a)
			(*env)->DeleteLocalRef(env, a);
	}
	free(p);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void stop_view(JNIEnv *env, View *v)
{
	pthread_mutex_lock(&v->lock);
	v->working = 0;
	if (v->sock >= 0)
		shutdown(v->sock, SHUT_RDWR);
	pthread_mutex_unlock(&v->lock);
	if (v->has_thread) {
		pthread_join(v->thread, NULL);
		v->has_thread = 0;
	}
	pthread_mutex_lock(&v->lock);
	if (v->sock >= 0)
		close(v->sock);
	v->sock = -1;
	if (v->rec)
		fclose(v->rec);
	v->rec = NULL;
	v->aout_inited = 0;
	pthread_mutex_unlock(&v->lock);
	if (v->activity) {
		(*env)->DeleteGlobalRef(env, v->activity);
		v->activity = NULL;
	}
}

/* ip: the four octets, the first in the low byte; remote and data are for cameras behind a relay, not here */
JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeStart2(JNIEnv *env, jobject thiz, jint ip,
		jint port, jint remote, jint idx, jbyteArray data)
{
	View *v = view(idx);
	if (!v)
		return;
	stop_view(env, v);
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	unsigned char octets[4] = { ip, ip >> 8, ip >> 16, ip >> 24 };
	memcpy(&addr.sin_addr, octets, 4);
	int sock = socket(AF_INET, SOCK_STREAM, 0);
	if (sock >= 0 && connect(sock, (struct sockaddr *) &addr, sizeof addr) != 0) {
		close(sock);
		sock = -1;
	}
	pthread_mutex_lock(&v->lock);
	v->working = 1;
	v->sock = sock;
	v->last_rx = v->stat_start = now_ms();
	v->stat_frames = 0;
	v->stat_bytes = 0;
	for (int s = 0; s < NSETTINGS; s++)
		if (v->has_setting[s])
			send_setting(v, s);
	pthread_mutex_unlock(&v->lock);
	if (sock < 0) {
		fprintf(stderr, "libov780wifi: view %d: no camera at %d.%d.%d.%d:%d\n", idx, octets[0], octets[1],
				octets[2], octets[3], port);
		return;
	}
	v->activity = (*env)->NewGlobalRef(env, thiz);
	v->has_thread = pthread_create(&v->thread, NULL, receive_thread, v) == 0;
}

JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeExit2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	if (!v)
		return;
	stop_view(env, v);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "closeAout", "(I)V"), idx);
}

/* a view starts anew: no frame size, no statistics and no settings yet (the camera keeps its own) */
JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeInit2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	if (!v)
		return;
	pthread_mutex_lock(&v->lock);
	memset(v->has_setting, 0, sizeof v->has_setting);
	v->width = v->height = 0;
	v->stat[0] = 0;
	v->stat_changed = 0;
	v->stat_frames = 0;
	v->stat_bytes = 0;
	v->stat_start = now_ms();
	pthread_mutex_unlock(&v->lock);
}

JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeSetCurrentIdx(JNIEnv *env, jobject thiz, jint idx)
{
	current_idx = idx;
}

JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeSetRes2(JNIEnv *env, jobject thiz, jint width,
		jint height, jint idx)
{
	set_setting(idx, SET_RES, width, height);
}

#define SETTER(name, setting) \
	JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_##name(JNIEnv *env, jobject thiz, jint value, \
			jint idx) \
	{ \
		set_setting(idx, setting, value, 0); \
	}

SETTER(nativeSetFrmrate2, SET_FRMRATE)
SETTER(nativeSetBitrate2, SET_BITRATE)
SETTER(nativeSetZoom2, SET_ZOOM)
SETTER(nativeSetInfrared2, SET_INFRARED)
SETTER(nativeSetBrightness2, SET_BRIGHTNESS)
SETTER(nativeSetContrast2, SET_CONTRAST)
SETTER(nativeSetSaturation2, SET_SATURATION)
SETTER(nativeSetFlipmirror2, SET_FLIPMIRROR)

JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_nativeUDC2(JNIEnv *env, jobject thiz, jbyteArray data,
		jint length, jint idx)
{
	View *v = view(idx);
	if (!v || length < 0 || length > (*env)->GetArrayLength(env, data))
		return;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&v->lock);
	send_message(v, 'U', bytes, length);
	pthread_mutex_unlock(&v->lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jstring JNICALL Java_com_cyveren_Icam_OV780wifi_nativeGetString2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	if (!v)
		return (*env)->NewStringUTF(env, "");
	pthread_mutex_lock(&v->lock);
	jstring s = (*env)->NewStringUTF(env, v->stat);
	v->stat_changed = 0;
	pthread_mutex_unlock(&v->lock);
	return s;
}

JNIEXPORT jint JNICALL Java_com_cyveren_Icam_OV780wifi_nativeStringChanged2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	return v ? v->stat_changed : 0;
}

/* non-zero when a working view has received nothing for LINK_TIMEOUT_MS */
JNIEXPORT jint JNICALL Java_com_cyveren_Icam_OV780wifi_nativelinklost2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	if (!v)
		return 0;
	pthread_mutex_lock(&v->lock);
	int lost = v->working && now_ms() - v->last_rx > LINK_TIMEOUT_MS;
	pthread_mutex_unlock(&v->lock);
	return lost;
}

/* the frames received from now on go into the file, one after the other, as they came (RGB565) */
JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_localsavestart2(JNIEnv *env, jobject thiz, jstring path,
		jint idx)
{
	View *v = view(idx);
	if (!v)
		return;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&v->lock);
	if (v->rec)
		fclose(v->rec);
	v->rec = fopen(p, "wb");
	if (!v->rec)
		fprintf(stderr, "libov780wifi: cannot write %s\n", p);
	pthread_mutex_unlock(&v->lock);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_cyveren_Icam_OV780wifi_localsavestop2(JNIEnv *env, jobject thiz, jint idx)
{
	View *v = view(idx);
	if (!v)
		return;
	pthread_mutex_lock(&v->lock);
	if (v->rec)
		fclose(v->rec);
	v->rec = NULL;
	pthread_mutex_unlock(&v->lock);
}
