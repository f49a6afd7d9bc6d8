/*
 * libsm: JNI natives of os.tools.utils.Exec.
 *
 * Starts shells on pipes (vexec) or on a new pty (createSubprocess), waits
 * for them, and wraps raw descriptors in java.io.FileDescriptor objects.
 *
 * createSubprocess process tree:
 *   app --fork--> controller --fork--> shell (session leader, pty slave as
 *   controlling terminal and as fds 0/1/2, GUI socket as fd 9 = $SM_GUI_FD)
 * The controller waits for the shell and exits with its status (128+signal
 * when the shell was killed).  processId = {controller, shell, controller};
 * waitFor(-controller) waits for the controller without reaping it
 * (waitid WNOWAIT), so the later waitFor(controller) still reaps it.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

extern char **environ;

#define GUI_FD 9
#define GUI_ENV "SM_GUI_FD=9"

/* ---------- java.io.FileDescriptor helpers ---------- */

static jfieldID fd_field(JNIEnv *env)
{
    static jfieldID fid;
    jclass cls;

    if (fid)
        return fid;
    cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (!cls)
        return NULL;
    fid = (*env)->GetFieldID(env, cls, "descriptor", "I");   /* Android */
    if (!fid) {
        (*env)->ExceptionClear(env);
        fid = (*env)->GetFieldID(env, cls, "fd", "I");       /* OpenJDK */
    }
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

static jobject new_fd(JNIEnv *env, int fd)
{
    jfieldID fid = fd_field(env);
    jclass cls;
    jmethodID ctor;
    jobject obj;

    if (!fid)
        return NULL;
    cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (!cls)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    obj = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    if (obj)
        (*env)->SetIntField(env, obj, fid, fd);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

static int get_fd(JNIEnv *env, jobject fdobj)
{
    jfieldID fid;

    if (!fdobj || !(fid = fd_field(env)))
        return -1;
    return (*env)->GetIntField(env, fdobj, fid);
}

/* Stores new FileDescriptors for fds[0..n-1] into arr; 0 on success. */
static int fill_fds(JNIEnv *env, jobjectArray arr, const int *fds, int n)
{
    int i;

    if (!arr || (*env)->GetArrayLength(env, arr) < n)
        return -1;
    for (i = 0; i < n; i++) {
        jobject o = new_fd(env, fds[i]);
        if (!o)
            return -1;
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return 0;
}

/* ---------- string arrays ---------- */

static char *jstr_dup(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;

    if (!s)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c)
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void free_strv(char **v)
{
    char **p;

    if (!v)
        return;
    for (p = v; *p; p++)
        free(*p);
    free(v);
}

/* NULL-terminated copy of a String[]; NULL for a null or empty array. */
static char **jarray_strv(JNIEnv *env, jobjectArray a)
{
    int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **v;

    if (n <= 0 || !(v = calloc(n + 1, sizeof(char *))))
        return NULL;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        v[i] = jstr_dup(env, s);
        (*env)->DeleteLocalRef(env, s);
        if (!v[i]) {
            free_strv(v);
            return NULL;
        }
    }
    return v;
}

static int same_key(const char *a, const char *b)
{
    while (*a && *a != '=' && *a == *b) {
        a++;
        b++;
    }
    return (*a == '=' || !*a) && (*b == '=' || !*b);
}

/*
 * The inherited environment with the KEY=VALUE entries of add (and extra,
 * when not NULL) added or replacing entries of the same key.  The strings
 * belong to environ or to add; free only the array.
 */
static char **merge_env(char **add, const char *extra)
{
    int n = 0, k = 0, i, j;
    char **v;

    for (i = 0; environ && environ[i]; i++)
        n++;
    for (i = 0; add && add[i]; i++)
        n++;
    v = calloc(n + 2, sizeof(char *));
    if (!v)
        return NULL;
    for (i = 0; environ && environ[i]; i++) {
        int replaced = extra && same_key(environ[i], extra);
        for (j = 0; add && add[j] && !replaced; j++)
            replaced = same_key(environ[i], add[j]);
        if (!replaced)
            v[k++] = environ[i];
    }
    for (i = 0; add && add[i]; i++)
        v[k++] = add[i];
    if (extra)
        v[k++] = (char *)extra;
    return v;
}

/* ---------- code run in forked children (async-signal-safe only) ---------- */

struct dent64 {
    uint64_t d_ino;
    int64_t d_off;
    unsigned short d_reclen;
    unsigned char d_type;
    char d_name[];
};

/* Closes every descriptor above 2 except keep1 and keep2. */
static void close_fds(int keep1, int keep2)
{
    long buf[512];
    long n, off;
    int d = open("/proc/self/fd", O_RDONLY | O_DIRECTORY | O_CLOEXEC);

    if (d < 0)
        return;     /* our own descriptors are close-on-exec anyway */
    while ((n = syscall(SYS_getdents64, d, buf, sizeof(buf))) > 0) {
        for (off = 0; off < n;) {
            struct dent64 *e = (struct dent64 *)((char *)buf + off);
            const char *p = e->d_name;
            int fd = 0;

            off += e->d_reclen;
            if (*p < '0' || *p > '9')
                continue;
            while (*p >= '0' && *p <= '9')
                fd = fd * 10 + (*p++ - '0');
            if (fd > 2 && fd != d && fd != keep1 && fd != keep2)
                close(fd);
        }
    }
    close(d);
}

/* Default dispositions and an empty signal mask, as a fresh process has. */
static void reset_signals(void)
{
    struct sigaction sa;
    sigset_t set;
    int i;

    memset(&sa, 0, sizeof(sa));
    sa.sa_handler = SIG_DFL;
    for (i = 1; i < NSIG; i++)
        sigaction(i, &sa, NULL);
    sigemptyset(&set);
    pthread_sigmask(SIG_SETMASK, &set, NULL);
}

/* Puts from on descriptor to, without close-on-exec. */
static void move_fd(int from, int to)
{
    if (from == to)
        fcntl(to, F_SETFD, 0);
    else
        dup2(from, to);
}

/* Writes one two-int message to the info pipe. */
static void put_msg(int fd, int kind, int value)
{
    int m[2] = { kind, value };
    ssize_t r = write(fd, m, sizeof(m));

    (void)r;
}

static int status_code(int st)
{
    if (WIFEXITED(st))
        return WEXITSTATUS(st);
    if (WIFSIGNALED(st))
        return 128 + WTERMSIG(st);
    return -1;
}

/* ---------- natives ---------- */

JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_vexec(JNIEnv *env, jclass cls, jstring jbin,
                               jobjectArray jargv, jobjectArray jenv,
                               jobjectArray jfds)
{
    int in[2] = { -1, -1 }, out[2] = { -1, -1 }, nul = -1;
    char *bin = jstr_dup(env, jbin);
    char **argv = jarray_strv(env, jargv);
    char **add = jarray_strv(env, jenv);
    char **envp = add ? merge_env(add, NULL) : NULL;
    char *defargv[2] = { bin, NULL };
    pid_t pid = -1;

    if (!bin || !jfds || (*env)->GetArrayLength(env, jfds) < 3 || (add && !envp))
        goto done;
    if (pipe2(in, O_CLOEXEC) || pipe2(out, O_CLOEXEC))
        goto done;
    nul = open("/dev/null", O_RDWR | O_CLOEXEC);
    if (nul < 0)
        goto done;

    pid = fork();
    if (pid == 0) {
        move_fd(in[0], 0);
        move_fd(out[1], 1);
        move_fd(nul, 2);
        close_fds(-1, -1);
        reset_signals();
        execve(bin, argv ? argv : defargv, envp ? envp : environ);
        _exit(127);
    }
    if (pid > 0) {
        int pfds[3] = { in[1], out[0], nul };
        close(in[0]);
        close(out[1]);
        in[0] = out[1] = -1;
        if (fill_fds(env, jfds, pfds, 3) == 0) {
            in[1] = out[0] = nul = -1;      /* now owned by Java */
        } else {
            close(in[1]);                   /* the shell sees EOF and ends */
            waitpid(pid, NULL, 0);
            pid = -1;
        }
    }
done:
    if (in[0] >= 0) close(in[0]);
    if (in[1] >= 0) close(in[1]);
    if (out[0] >= 0) close(out[0]);
    if (out[1] >= 0) close(out[1]);
    if (nul >= 0) close(nul);
    free(envp);
    free_strv(add);
    free_strv(argv);
    free(bin);
    return pid > 0 ? pid : -1;
}

/* Messages on the info pipe from the controller and the shell to the app. */
enum { MSG_SHELL_PID = 1, MSG_EXEC_ERR, MSG_FORK_ERR };

JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_createSubprocess(JNIEnv *env, jclass cls, jstring jcmd,
                                          jobjectArray jargv, jobjectArray jenvp,
                                          jintArray jpids, jobjectArray jfds,
                                          jint forkTimeout)
{
    int master = -1, gui[2] = { -1, -1 }, info[2] = { -1, -1 };
    char slave[128];
    char *cmd = jstr_dup(env, jcmd);
    char **argv = jarray_strv(env, jargv);
    char **add = jarray_strv(env, jenvp);
    char **envp = merge_env(add, GUI_ENV);
    char *defargv[2] = { cmd, NULL };
    pid_t ctl = -1, sh = -1;
    int msg[2], err = 0, ret = -1;
    ssize_t n;

    (void)forkTimeout;   /* fork timeout of old Android versions: not needed */
    if (!cmd || !envp || !jpids || (*env)->GetArrayLength(env, jpids) < 3
        || !jfds || (*env)->GetArrayLength(env, jfds) < 2)
        goto done;

    master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (master < 0 || fcntl(master, F_SETFD, FD_CLOEXEC) || grantpt(master)
        || unlockpt(master) || ptsname_r(master, slave, sizeof(slave)))
        goto done;
    if (socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, gui)
        || pipe2(info, O_CLOEXEC))
        goto done;

    ctl = fork();
    if (ctl == 0) {
        /* controller */
        pid_t child;
        int st;

        reset_signals();
        child = fork();
        if (child == 0) {
            /* shell: new session on the pty slave */
            int ifd = fcntl(info[1], F_DUPFD_CLOEXEC, 10);
            int gfd = fcntl(gui[1], F_DUPFD_CLOEXEC, 10);
            int s;

            if (ifd < 0 || gfd < 0 || setsid() < 0)
                goto fail;
            s = open(slave, O_RDWR);
            if (s < 0)
                goto fail;
            ioctl(s, TIOCSCTTY, 0);
            move_fd(s, 0);
            move_fd(s, 1);
            move_fd(s, 2);
            if (s > 2)
                close(s);
            move_fd(gfd, GUI_FD);
            close_fds(ifd, GUI_FD);
            execve(cmd, argv ? argv : defargv, envp);
        fail:
            put_msg(ifd >= 0 ? ifd : info[1], MSG_EXEC_ERR, errno ? errno : EIO);
            _exit(127);
        }
        err = errno;
        close_fds(info[1], -1);
        close(0);
        close(1);
        close(2);
        if (child > 0)
            put_msg(info[1], MSG_SHELL_PID, child);
        else
            put_msg(info[1], MSG_FORK_ERR, err);
        close(info[1]);
        if (child < 0)
            _exit(127);
        while (waitpid(child, &st, 0) < 0)
            if (errno != EINTR)
                _exit(127);
        _exit(status_code(st) & 0xff);
    }
    if (ctl < 0)
        goto done;

    /* app: read the messages until the shell has exec'd (EOF on the pipe) */
    close(info[1]);
    info[1] = -1;
    close(gui[1]);
    gui[1] = -1;
    for (;;) {
        n = read(info[0], msg, sizeof(msg));
        if (n < 0 && errno == EINTR)
            continue;
        if (n != sizeof(msg))
            break;
        if (msg[0] == MSG_SHELL_PID)
            sh = msg[1];
        else
            err = msg[1];
    }
    if (sh <= 0 || err) {
        waitpid(ctl, NULL, 0);
        goto done;
    }
    {
        int pfds[2] = { master, gui[0] };
        jint pids[3] = { ctl, sh, ctl };

        if (fill_fds(env, jfds, pfds, 2) == 0) {
            (*env)->SetIntArrayRegion(env, jpids, 0, 3, pids);
            master = gui[0] = -1;   /* now owned by Java */
            ret = 0;
        } else {
            kill(sh, SIGKILL);
            waitpid(ctl, NULL, 0);
        }
    }
done:
    if (master >= 0) close(master);
    if (gui[0] >= 0) close(gui[0]);
    if (gui[1] >= 0) close(gui[1]);
    if (info[0] >= 0) close(info[0]);
    if (info[1] >= 0) close(info[1]);
    free(envp);
    free_strv(add);
    free_strv(argv);
    free(cmd);
    return ret;
}

/*
 * pid > 0: reap that child and return its exit status.
 * pid <= 0: wait until child -pid has ended and return its status, but leave
 * it unreaped (a controller from createSubprocess is reaped later).
 */
JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_waitFor(JNIEnv *env, jclass cls, jint pid)
{
    int st;

    if (pid > 0) {
        while (waitpid(pid, &st, 0) < 0)
            if (errno != EINTR)
                return -1;
        return status_code(st);
    } else {
        siginfo_t si;

        memset(&si, 0, sizeof(si));
        while (waitid(P_PID, -pid, &si, WEXITED | WNOWAIT) < 0)
            if (errno != EINTR)
                return -1;
        if (si.si_code == CLD_EXITED)
            return si.si_status;
        return 128 + si.si_status;
    }
}

JNIEXPORT jobject JNICALL
Java_os_tools_utils_Exec_createFd(JNIEnv *env, jclass cls, jint fd)
{
    /* A copy: on this JVM closing a stream made on the descriptor closes the number, and the
     * caller (dialogActivity) closes its stream while GuiThread still reads the channel. */
    return new_fd(env, fd < 0 ? fd : fcntl(fd, F_DUPFD_CLOEXEC, 0));
}

JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_getFd(JNIEnv *env, jclass cls, jobject fdobj)
{
    return get_fd(env, fdobj);
}

JNIEXPORT void JNICALL
Java_os_tools_utils_Exec_close(JNIEnv *env, jclass cls, jobject fdobj)
{
    int fd = get_fd(env, fdobj);

    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fdobj, fd_field(env), -1);
    }
}

JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_version(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT void JNICALL
Java_os_tools_utils_Exec_hangupProcessGroup(JNIEnv *env, jclass cls, jint pid)
{
    kill(-pid, SIGHUP);
}

/* The Java callers pass the columns first, then the rows. */
JNIEXPORT void JNICALL
Java_os_tools_utils_Exec_setPtyWindowSize(JNIEnv *env, jclass cls, jobject fdobj,
                                          jint cols, jint rows, jint xpixel,
                                          jint ypixel)
{
    struct winsize ws;
    int fd = get_fd(env, fdobj);

    if (fd < 0)
        return;
    ws.ws_col = cols;
    ws.ws_row = rows;
    ws.ws_xpixel = xpixel;
    ws.ws_ypixel = ypixel;
    ioctl(fd, TIOCSWINSZ, &ws);
}

JNIEXPORT jint JNICALL
Java_os_tools_utils_Exec_createPipe(JNIEnv *env, jclass cls, jobjectArray jfds)
{
    int p[2];

    if (!jfds || (*env)->GetArrayLength(env, jfds) < 2 || pipe2(p, O_CLOEXEC))
        return -1;
    if (fill_fds(env, jfds, p, 2)) {
        close(p[0]);
        close(p[1]);
        return -1;
    }
    return 0;
}
