/*
 * Stand-in for libAR, the app's native AR renderer and tracker built on the AR engine, which
 * cannot be had. It implements every native method of activity.MainActivity and
 * activity.MainRenderer over JNI. It draws nothing. The camera is an image file and the tracker
 * is a page name, both given as settings (Java system property, else environment variable):
 *   ar.camera.image (AR_CAMERA_IMAGE): binary PPM (P6) file holding the camera frame;
 *   ar.camera.page  (AR_CAMERA_PAGE):  name of the dataset's ImageTarget the camera shows
 *                                      (unset: the first one; a name not in the dataset: none).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ACT(name) Java_org_calmeza_lab_ar_activity_MainActivity_##name
#define REN(name) Java_org_calmeza_lab_ar_activity_MainRenderer_##name
#define MAX_TARGETS 64
#define MAX_NAME 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char targets[MAX_TARGETS][MAX_NAME];
static int targetCount, trackerInited;
static int screenWidth, screenHeight, cameraStarted, portraitMode, projectionSet, qcarInited;

/* Reads a setting: the Java system property, else the environment variable. Caller frees. */
static char *setting(JNIEnv *env, const char *prop, const char *var)
{
	char *result = NULL;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, prop);
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (val != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, val, NULL);
		result = strdup(s);
		(*env)->ReleaseStringUTFChars(env, val, s);
	} else if (getenv(var) != NULL) {
		result = strdup(getenv(var));
	}
	return result;
}

/* Skips white space and '#' comments of a PPM header, then reads one number. */
static int ppmNumber(FILE *f)
{
	int c, n = 0;
	while ((c = fgetc(f)) != EOF) {
		if (c == '#')
			while ((c = fgetc(f)) != EOF && c != '\n');
		else if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
			break;
	}
	if (c < '0' || c > '9')
		return -1;
	for (; c >= '0' && c <= '9'; c = fgetc(f))
		n = n * 10 + (c - '0');
	return n; /* the single white space after the number is consumed */
}

/* Opens the camera frame and reads its size; NULL when there is no usable frame. */
static FILE *openFrame(JNIEnv *env, int *w, int *h, int *maxval)
{
	FILE *f = NULL;
	char *path;
	if (!cameraStarted || (path = setting(env, "ar.camera.image", "AR_CAMERA_IMAGE")) == NULL)
		return NULL;
	f = fopen(path, "rb");
	free(path);
	if (f == NULL)
		return NULL;
	if (fgetc(f) != 'P' || fgetc(f) != '6' || (*w = ppmNumber(f)) <= 0
		|| (*h = ppmNumber(f)) <= 0 || (*maxval = ppmNumber(f)) <= 0 || *maxval > 255) {
		fclose(f);
		return NULL;
	}
	return f;
}

JNIEXPORT jint JNICALL ACT(getOpenGlEsVersionNative)(JNIEnv *env, jobject thiz)
{
	return 2;
}

JNIEXPORT jint JNICALL ACT(initTracker)(JNIEnv *env, jobject thiz)
{
	trackerInited = 1;
	return 1;
}

static void dropDataset(void)
{
	pthread_mutex_lock(&lock);
	targetCount = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL ACT(deinitTracker)(JNIEnv *env, jobject thiz)
{
	dropDataset();
	trackerInited = 0;
}

/* Loads the dataset .xml (1 when it exists): keeps the names of its <ImageTarget name="...">. */
JNIEXPORT jint JNICALL ACT(loadTrackerData)(JNIEnv *env, jobject thiz, jstring jpath)
{
	const char *path;
	char *text, *p;
	long size;
	FILE *f;
	dropDataset();
	if (jpath == NULL || !trackerInited)
		return 0;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (f == NULL)
		return 0;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	text = malloc(size + 1);
	size = fread(text, 1, size, f);
	text[size] = '\0';
	fclose(f);
	pthread_mutex_lock(&lock);
	for (p = text; (p = strstr(p, "<ImageTarget")) != NULL && targetCount < MAX_TARGETS; ) {
		char *end = strchr(p, '>'), *name, *close;
		p += 12;
		if (end == NULL)
			break;
		if (*p != ' ' && *p != '\t' && *p != '\r' && *p != '\n')
			continue;
		name = strstr(p, "name=\"");
		if (name == NULL || name > end)
			continue;
		name += 6;
		close = strchr(name, '"');
		if (close == NULL || close - name >= MAX_NAME)
			continue;
		memcpy(targets[targetCount], name, close - name);
		targets[targetCount++][close - name] = '\0';
	}
	pthread_mutex_unlock(&lock);
	free(text);
	return 1;
}

JNIEXPORT void JNICALL ACT(destroyTrackerData)(JNIEnv *env, jobject thiz)
{
	dropDataset();
}

JNIEXPORT void JNICALL ACT(onQCARInitializedNative)(JNIEnv *env, jobject thiz)
{
	qcarInited = 1;
}

JNIEXPORT void JNICALL ACT(initApplicationNative)(JNIEnv *env, jobject thiz, jint width, jint height)
{
	screenWidth = width;
	screenHeight = height;
}

JNIEXPORT void JNICALL ACT(deinitApplicationNative)(JNIEnv *env, jobject thiz)
{
	dropDataset();
	screenWidth = screenHeight = 0;
	cameraStarted = projectionSet = qcarInited = 0;
}

JNIEXPORT void JNICALL ACT(startCamera)(JNIEnv *env, jobject thiz)
{
	cameraStarted = 1;
}

JNIEXPORT void JNICALL ACT(stopCamera)(JNIEnv *env, jobject thiz)
{
	cameraStarted = 0;
}

JNIEXPORT jboolean JNICALL ACT(autofocus)(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(setFocusMode)(JNIEnv *env, jobject thiz, jint mode)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ACT(activateFlash)(JNIEnv *env, jobject thiz, jboolean flash)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL ACT(setActivityPortraitMode)(JNIEnv *env, jobject thiz, jboolean isPortrait)
{
	portraitMode = isPortrait;
}

JNIEXPORT void JNICALL ACT(setProjectionMatrix)(JNIEnv *env, jobject thiz)
{
	projectionSet = 1;
}

/* Tells the activity the camera frame's size through initARPhotoImg(width, height). */
JNIEXPORT jboolean JNICALL ACT(setARPhotoImgSizeNative)(JNIEnv *env, jobject thiz)
{
	int w, h, maxval;
	FILE *f = openFrame(env, &w, &h, &maxval);
	jmethodID init;
	if (f == NULL)
		return JNI_FALSE;
	fclose(f);
	init = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "initARPhotoImg", "(II)V");
	(*env)->CallVoidMethod(env, thiz, init, w, h);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* Copies the camera frame into the bitmap (the overlapping part) with Bitmap.setPixels. */
JNIEXPORT jboolean JNICALL ACT(setARPhotoImgPixelsNative)(JNIEnv *env, jobject thiz, jobject bitmap)
{
	int w, h, maxval, bw, bh, cw, ch, x, y;
	unsigned char *row;
	jint *pixels;
	jintArray array;
	jclass cls;
	FILE *f;
	if (bitmap == NULL || (f = openFrame(env, &w, &h, &maxval)) == NULL)
		return JNI_FALSE;
	cls = (*env)->GetObjectClass(env, bitmap);
	bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	bh = (*env)->ExceptionCheck(env) ? 0
		: (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env))
		bh = 0;
	cw = w < bw ? w : bw;
	ch = h < bh ? h : bh;
	row = malloc(3 * w);
	pixels = malloc(sizeof(jint) * (cw > 0 && ch > 0 ? cw * ch : 1));
	for (y = 0; y < ch; y++) {
		if (fread(row, 3, w, f) != (size_t)w)
			break;
		for (x = 0; x < cw; x++)
			pixels[y * cw + x] = (jint)(0xFF000000u | (row[3 * x] * 255 / maxval) << 16
				| (row[3 * x + 1] * 255 / maxval) << 8 | row[3 * x + 2] * 255 / maxval);
	}
	fclose(f);
	free(row);
	if (y < ch || cw <= 0 || ch <= 0) {
		free(pixels);
		return JNI_FALSE;
	}
	array = (*env)->NewIntArray(env, cw * ch);
	(*env)->SetIntArrayRegion(env, array, 0, cw * ch, pixels);
	free(pixels);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
		array, 0, cw, 0, 0, cw, ch);
	(*env)->DeleteLocalRef(env, array);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL REN(initRendering)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL REN(updateRendering)(JNIEnv *env, jobject thiz, jint width, jint height)
{
}

JNIEXPORT void JNICALL REN(renderFrame)(JNIEnv *env, jobject thiz)
{
}

/*
 * While the camera shows a page of the loaded dataset: names it through setTrackableName and
 * returns the points (x, y pairs in page units, the page spanning -0.5..0.5, y up) projected
 * onto the screen: page centred, its width 80% of the shorter screen side. Else null.
 */
JNIEXPORT jfloatArray JNICALL REN(getTrackPosition)(JNIEnv *env, jobject thiz, jfloatArray points)
{
	char name[MAX_NAME], *page;
	int i, n, found = -1;
	float scale, *buf;
	jfloatArray result;
	jstring jname;
	if (points == NULL || !cameraStarted)
		return NULL;
	page = setting(env, "ar.camera.page", "AR_CAMERA_PAGE");
	pthread_mutex_lock(&lock);
	for (i = 0; i < targetCount && found < 0; i++)
		if (page == NULL || strcmp(page, targets[i]) == 0)
			found = i;
	if (found >= 0)
		strcpy(name, targets[found]);
	pthread_mutex_unlock(&lock);
	free(page);
	if (found < 0)
		return NULL;
	jname = (*env)->NewStringUTF(env, name);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
		"setTrackableName", "(Ljava/lang/String;)V"), jname);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	n = (*env)->GetArrayLength(env, points);
	buf = malloc(sizeof(float) * (n > 0 ? n : 1));
	(*env)->GetFloatArrayRegion(env, points, 0, n, buf);
	scale = 0.8f * (screenWidth < screenHeight ? screenWidth : screenHeight);
	for (i = 0; i + 1 < n; i += 2) {
		buf[i] = screenWidth / 2.0f + buf[i] * scale;
		buf[i + 1] = screenHeight / 2.0f - buf[i + 1] * scale;
	}
	result = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, result, 0, n, buf);
	free(buf);
	return result;
}
