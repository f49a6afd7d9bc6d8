/*
 * myls: file helper run by the app's shells (os.tools.browser.FilerootAux,
 * os.tools.utils.MyLsCommand, Unpacker).
 *
 *   myls                         exit 0 (executability test)
 *   myls [-l] [-d] [-a] PATH...  one TAB-separated line per file:
 *       perms uid gid size date mime name          (regular, dir, fifo, socket)
 *       perms uid gid major minor date mime name   (block and char devices)
 *       perms uid gid date mime name target        (symlinks)
 *     -d describes PATH itself (name = its last component, empty for "/"),
 *     otherwise the entries of directory PATH without "." and ".." (-a: also
 *     the hidden ones).  In names and targets TAB, LF and ESC are written as
 *     ESC t, ESC n and ESC ESC.  mime is "UND" when not looked at (files in
 *     a listing), "UNK" when not recognised.
 *   myls -command mv SRC DST            rename, or copy and delete across filesystems
 *   myls -command cp [-a] [-f] SRC DST  recursive copy keeping modes, owners, times
 *   myls -command mkfifo PATH [-m MODE]
 *   myls -command os PATH FIFO          background: copy FIFO into PATH
 *   myls -command is PATH FIFO          background: copy PATH into FIFO
 *   myls -command du [-sL] PATH         "KiB<TAB>PATH", symlinks followed
 *   myls -command realpath PATH         canonical path (missing tail kept)
 *   myls -command df -a | PATH          header, then per mount:
 *       device KiB used% mountpoint options fstype
 * Errors: message on stderr, exit status = errno.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <limits.h>
#include <mntent.h>
#include <pwd.h>
#include <search.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysmacros.h>
#include <sys/time.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

static int fail(const char *what, const char *path)
{
    int e = errno ? errno : EIO;

    fprintf(stderr, "myls: %s %s: %s\n", what, path, strerror(e));
    return e;
}

static char *join(const char *dir, const char *name)
{
    size_t n = strlen(dir);
    char *p = malloc(n + strlen(name) + 2);

    if (!p) {
        perror("myls");
        exit(ENOMEM);
    }
    sprintf(p, "%s%s%s", dir, (n && dir[n - 1] == '/') ? "" : "/", name);
    return p;
}

/* ---------------- listing ---------------- */

static void put_escaped(const char *s)
{
    for (; *s; s++) {
        if (*s == '\t')
            fputs("\033t", stdout);
        else if (*s == '\n')
            fputs("\033n", stdout);
        else if (*s == '\033')
            fputs("\033\033", stdout);
        else
            putchar(*s);
    }
}

static void perms(mode_t m, char *p)
{
    const char *rwx = "rwxrwxrwx";
    int i;

    p[0] = S_ISDIR(m) ? 'd' : S_ISLNK(m) ? 'l' : S_ISCHR(m) ? 'c' :
           S_ISBLK(m) ? 'b' : S_ISFIFO(m) ? 'p' : S_ISSOCK(m) ? 's' : '-';
    for (i = 0; i < 9; i++)
        p[i + 1] = (m & (0400 >> i)) ? rwx[i] : '-';
    if (m & S_ISUID)
        p[3] = (m & S_IXUSR) ? 's' : 'S';
    if (m & S_ISGID)
        p[6] = (m & S_IXGRP) ? 's' : 'S';
    if (m & S_ISVTX)
        p[9] = (m & S_IXOTH) ? 't' : 'T';
    p[10] = 0;
}

static const char *user_name(uid_t uid)
{
    static uid_t last = (uid_t)-1;
    static char buf[64];
    struct passwd *pw;

    if (uid != last) {
        last = uid;
        pw = getpwuid(uid);
        if (pw)
            snprintf(buf, sizeof(buf), "%s", pw->pw_name);
        else
            snprintf(buf, sizeof(buf), "%u", (unsigned)uid);
    }
    return buf;
}

static const char *group_name(gid_t gid)
{
    static gid_t last = (gid_t)-1;
    static char buf[64];
    struct group *gr;

    if (gid != last) {
        last = gid;
        gr = getgrgid(gid);
        if (gr)
            snprintf(buf, sizeof(buf), "%s", gr->gr_name);
        else
            snprintf(buf, sizeof(buf), "%u", (unsigned)gid);
    }
    return buf;
}

/* A guess from the first bytes of a regular file. */
static const char *magic_mime(const char *path)
{
    unsigned char b[512];
    int fd = open(path, O_RDONLY | O_NONBLOCK);
    ssize_t n, i;

    if (fd < 0)
        return "UNK";
    n = read(fd, b, sizeof(b));
    close(fd);
    if (n <= 0)
        return "UNK";
    if (n >= 4 && !memcmp(b, "\177ELF", 4))
        return "application/x-executable";
    if (n >= 2 && !memcmp(b, "#!", 2))
        return "text/x-shellscript";
    if (n >= 4 && !memcmp(b, "PK\003\004", 4))
        return "application/zip";
    for (i = 0; i < n; i++)
        if ((b[i] < 32 && (!b[i] || !strchr("\t\n\r\f\b\033", b[i]))) || b[i] == 127)
            return "UNK";
    return "text/plain";
}

static const char *mime(const struct stat *st, const char *path, int look)
{
    mode_t m = st->st_mode;

    if (S_ISDIR(m))  return "inode/directory";
    if (S_ISLNK(m))  return "inode/symlink";
    if (S_ISCHR(m))  return "inode/chardevice";
    if (S_ISBLK(m))  return "inode/blockdevice";
    if (S_ISFIFO(m)) return "inode/fifo";
    if (S_ISSOCK(m)) return "inode/socket";
    return look ? magic_mime(path) : "UND";
}

/* One line for path (lstat'ed into st); name is the name to show. */
static void print_entry(const char *path, const char *name,
                        const struct stat *st, int look)
{
    char p[11], date[32];
    struct tm tm;

    perms(st->st_mode, p);
    if (localtime_r(&st->st_mtime, &tm))
        strftime(date, sizeof(date), "%Y-%m-%d %H:%M", &tm);
    else
        strcpy(date, "?");
    printf("%s\t%s\t", p, user_name(st->st_uid));
    printf("%s\t", group_name(st->st_gid));
    if (S_ISLNK(st->st_mode)) {
        char target[PATH_MAX + 1];
        ssize_t n = readlink(path, target, PATH_MAX);

        target[n < 0 ? 0 : n] = 0;
        printf("%s\t%s\t", date, mime(st, path, look));
        put_escaped(name);
        putchar('\t');
        put_escaped(target);
    } else {
        if (S_ISCHR(st->st_mode) || S_ISBLK(st->st_mode))
            printf("%u\t%u\t", major(st->st_rdev), minor(st->st_rdev));
        else
            printf("%lld\t", (long long)st->st_size);
        printf("%s\t%s\t", date, mime(st, path, look));
        put_escaped(name);
    }
    putchar('\n');
}

/* The last component of path as given; "" for "/". */
static char *base_name(const char *path)
{
    char *s = strdup(path ? path : "");
    size_t n = strlen(s);
    char *b;

    while (n > 0 && s[n - 1] == '/')
        s[--n] = 0;
    b = strrchr(s, '/');
    return b ? b + 1 : s;
}

static int list_one(const char *path, int self, int all)
{
    struct stat st;
    struct dirent *de;
    DIR *d;
    int err = 0;

    errno = 0;
    if (!self) {
        d = opendir(path);
        if (!d && errno != ENOTDIR)
            return fail("cannot open", path);
        if (d) {
            while ((errno = 0, de = readdir(d))) {
                char *p;

                if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, ".."))
                    continue;
                if (!all && de->d_name[0] == '.')
                    continue;
                p = join(path, de->d_name);
                if (lstat(p, &st) == 0)
                    print_entry(p, de->d_name, &st, 0);
                free(p);
            }
            if (errno)
                err = fail("cannot read", path);
            closedir(d);
            return err;
        }
    }
    if (lstat(path, &st))
        return fail("cannot access", path);
    print_entry(path, base_name(path), &st, 1);
    return 0;
}

static int cmd_list(int argc, char **argv)
{
    int self = 0, all = 0, i, e, err = 0, paths = 0;
    char *p;

    for (i = 1; i < argc; i++) {
        if (argv[i][0] == '-' && argv[i][1]) {
            for (p = argv[i] + 1; *p; p++) {
                if (*p == 'd')
                    self = 1;
                else if (*p == 'a')
                    all = 1;
            }
        }
    }
    for (i = 1; i < argc; i++) {
        if (argv[i][0] == '-' && argv[i][1])
            continue;
        paths++;
        if ((e = list_one(argv[i], self, all)) != 0)
            err = e;
    }
    if (!paths)
        err = list_one(".", self, all);
    return err;
}

/* ---------------- copy, move ---------------- */

static int copy_data(const char *src, const char *dst, int force)
{
    char buf[65536];
    ssize_t n, w, off;
    int in, out, err = 0;

    in = open(src, O_RDONLY);
    if (in < 0)
        return fail("cannot open", src);
    out = open(dst, O_WRONLY | O_CREAT | (force ? O_TRUNC : O_EXCL), 0600);
    if (out < 0 && force && errno != EISDIR && unlink(dst) == 0)
        out = open(dst, O_WRONLY | O_CREAT | O_EXCL, 0600);
    if (out < 0) {
        err = fail("cannot create", dst);
        close(in);
        return err;
    }
    while ((n = read(in, buf, sizeof(buf))) != 0) {
        if (n < 0) {
            if (errno == EINTR)
                continue;
            err = fail("cannot read", src);
            break;
        }
        for (off = 0; off < n && !err; off += w) {
            w = write(out, buf + off, n - off);
            if (w < 0) {
                if (errno == EINTR) {
                    w = 0;
                    continue;
                }
                err = fail("cannot write", dst);
            }
        }
        if (err)
            break;
    }
    close(in);
    if (close(out) && !err)
        err = fail("cannot write", dst);
    return err;
}

/* Owner, mode and times of st onto path (not following a symlink). */
static void copy_attrs(const char *path, const struct stat *st)
{
    struct timespec t[2];

    if (lchown(path, st->st_uid, st->st_gid))
        errno = 0;                      /* not permitted unless root */
    if (!S_ISLNK(st->st_mode) && chmod(path, st->st_mode & 07777))
        errno = 0;
    t[0] = st->st_atim;
    t[1] = st->st_mtim;
    utimensat(AT_FDCWD, path, t, AT_SYMLINK_NOFOLLOW);
}

static int copy_tree(const char *src, const char *dst, int force)
{
    struct stat st, dt;
    int err = 0;

    if (lstat(src, &st))
        return fail("cannot access", src);
    if (S_ISDIR(st.st_mode)) {
        DIR *d;
        struct dirent *de;

        if (mkdir(dst, 0700)) {
            if (!(errno == EEXIST && force && stat(dst, &dt) == 0 && S_ISDIR(dt.st_mode)))
                return fail("cannot create", dst);
        }
        d = opendir(src);
        if (!d)
            return fail("cannot open", src);
        while ((de = readdir(d))) {
            char *s, *t;
            int e;

            if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, ".."))
                continue;
            s = join(src, de->d_name);
            t = join(dst, de->d_name);
            e = copy_tree(s, t, force);
            if (e && !err)
                err = e;
            free(s);
            free(t);
        }
        closedir(d);
    } else if (S_ISREG(st.st_mode)) {
        err = copy_data(src, dst, force);
    } else if (S_ISLNK(st.st_mode)) {
        char target[PATH_MAX + 1];
        ssize_t n = readlink(src, target, PATH_MAX);

        if (n < 0)
            return fail("cannot read link", src);
        target[n] = 0;
        if (symlink(target, dst) && !(errno == EEXIST && force
                                      && unlink(dst) == 0 && symlink(target, dst) == 0))
            return fail("cannot create", dst);
    } else {
        if (mknod(dst, st.st_mode, st.st_rdev) && !(errno == EEXIST && force
                                      && unlink(dst) == 0 && mknod(dst, st.st_mode, st.st_rdev) == 0))
            return fail("cannot create", dst);
    }
    copy_attrs(dst, &st);
    return err;
}

static int remove_tree(const char *path)
{
    struct stat st;
    int err = 0;

    if (lstat(path, &st))
        return fail("cannot access", path);
    if (S_ISDIR(st.st_mode)) {
        DIR *d = opendir(path);
        struct dirent *de;

        if (!d)
            return fail("cannot open", path);
        while ((de = readdir(d))) {
            char *p;
            int e;

            if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, ".."))
                continue;
            p = join(path, de->d_name);
            e = remove_tree(p);
            if (e && !err)
                err = e;
            free(p);
        }
        closedir(d);
        if (!err && rmdir(path))
            err = fail("cannot remove", path);
    } else if (unlink(path)) {
        err = fail("cannot remove", path);
    }
    return err;
}

static int resolve(const char *path, char *out);

/* EINVAL when dst would be inside the directory src (endless copy). */
static int inside_itself(const char *src, const char *dst)
{
    char s[PATH_MAX], d[PATH_MAX];
    size_t n;

    if (resolve(src, s) || resolve(dst, d))
        return 0;
    n = strlen(s);
    if (strncmp(s, d, n) == 0 && (d[n] == '/' || d[n] == 0 || (n == 1 && s[0] == '/'))) {
        errno = EINVAL;
        return fail("cannot copy into itself:", dst);
    }
    return 0;
}

static int cmd_cp(int argc, char **argv, int from)
{
    const char *src = NULL, *dst = NULL;
    int force = 0, i, err;
    struct stat st;

    for (i = from; i < argc; i++) {
        if (argv[i][0] == '-' && argv[i][1]) {
            if (strchr(argv[i], 'f'))
                force = 1;
        } else if (!src) {
            src = argv[i];
        } else {
            dst = argv[i];
        }
    }
    if (!src || !dst) {
        fprintf(stderr, "myls: cp: missing path\n");
        return EINVAL;
    }
    if (lstat(src, &st) == 0 && S_ISDIR(st.st_mode) && (err = inside_itself(src, dst)))
        return err;
    return copy_tree(src, dst, force);
}

static int cmd_mv(int argc, char **argv, int from)
{
    int err;

    if (argc - from != 2) {
        fprintf(stderr, "myls: mv: needs SRC DST\n");
        return EINVAL;
    }
    if (rename(argv[from], argv[from + 1]) == 0)
        return 0;
    if (errno != EXDEV)
        return fail("cannot move", argv[from]);
    err = copy_tree(argv[from], argv[from + 1], 1);
    return err ? err : remove_tree(argv[from]);
}

/* ---------------- fifo streams ---------------- */

static int cmd_mkfifo(int argc, char **argv, int from)
{
    const char *path = NULL;
    mode_t mode = 0666;
    int i, use_mode = 0;

    for (i = from; i < argc; i++) {
        if (!strcmp(argv[i], "-m") && i + 1 < argc) {
            mode = strtol(argv[++i], NULL, 8) & 07777;
            use_mode = 1;
        } else {
            path = argv[i];
        }
    }
    if (!path) {
        fprintf(stderr, "myls: mkfifo: missing path\n");
        return EINVAL;
    }
    if (mkfifo(path, mode))
        return fail("cannot create", path);
    if (use_mode && chmod(path, mode))
        return fail("cannot chmod", path);
    return 0;
}

/*
 * out != 0 ("os"): copy FIFO into PATH; otherwise ("is"): PATH into FIFO.
 * PATH is opened now so errors are reported; the copy runs in a detached
 * child because the FIFO's other side is opened only after we exit.
 */
static int cmd_stream(int argc, char **argv, int from, int out)
{
    const char *path, *fifo;
    int fd, ffd, nul;
    char buf[65536];
    ssize_t n, w, off;
    pid_t pid;

    if (argc - from != 2) {
        fprintf(stderr, "myls: needs PATH FIFO\n");
        return EINVAL;
    }
    path = argv[from];
    fifo = argv[from + 1];
    fd = out ? open(path, O_WRONLY | O_CREAT | O_TRUNC, 0666) : open(path, O_RDONLY);
    if (fd < 0)
        return fail("cannot open", path);
    fflush(stdout);
    pid = fork();
    if (pid < 0)
        return fail("cannot fork for", path);
    if (pid > 0)
        return 0;
    setsid();
    nul = open("/dev/null", O_RDWR);
    if (nul >= 0) {
        dup2(nul, 0);
        dup2(nul, 1);
        dup2(nul, 2);
        if (nul > 2)
            close(nul);
    }
    ffd = open(fifo, out ? O_RDONLY : O_WRONLY);
    if (ffd < 0)
        _exit(errno);
    if (out) {
        int t = fd;
        fd = ffd;
        ffd = t;
    }
    /* now copy fd -> ffd */
    while ((n = read(fd, buf, sizeof(buf))) != 0) {
        if (n < 0) {
            if (errno == EINTR)
                continue;
            _exit(errno);
        }
        for (off = 0; off < n; off += w) {
            w = write(ffd, buf + off, n - off);
            if (w < 0) {
                if (errno != EINTR)
                    _exit(errno);
                w = 0;
            }
        }
    }
    _exit(close(ffd) ? errno : 0);
}

/* ---------------- du ---------------- */

struct ino_key {
    dev_t dev;
    ino_t ino;
};

static void *seen_tree;

static int ino_cmp(const void *a, const void *b)
{
    const struct ino_key *x = a, *y = b;

    if (x->dev != y->dev)
        return x->dev < y->dev ? -1 : 1;
    if (x->ino != y->ino)
        return x->ino < y->ino ? -1 : 1;
    return 0;
}

/* 1 the first time a (dev, ino) is met. */
static int first_time(const struct stat *st)
{
    struct ino_key *k = malloc(sizeof(*k)), **found;

    if (!k)
        return 1;
    k->dev = st->st_dev;
    k->ino = st->st_ino;
    found = tsearch(k, &seen_tree, ino_cmp);
    if (found && *found != k) {
        free(k);
        return 0;
    }
    return 1;
}

static unsigned long long du_tree(const char *path, int *err)
{
    struct stat st;
    unsigned long long total;
    DIR *d;
    struct dirent *de;

    if (stat(path, &st)) {
        int e = fail("cannot access", path);
        if (!*err)
            *err = e;
        return 0;
    }
    if (!first_time(&st))
        return 0;       /* hard link or symlink to something counted */
    total = (unsigned long long)st.st_blocks * 512;
    if (!S_ISDIR(st.st_mode))
        return total;
    d = opendir(path);
    if (!d) {
        int e = fail("cannot open", path);
        if (!*err)
            *err = e;
        return total;
    }
    while ((de = readdir(d))) {
        char *p;

        if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, ".."))
            continue;
        p = join(path, de->d_name);
        total += du_tree(p, err);
        free(p);
    }
    closedir(d);
    return total;
}

static int cmd_du(int argc, char **argv, int from)
{
    const char *path = NULL;
    struct stat st;
    unsigned long long total;
    int i, err = 0;

    for (i = from; i < argc; i++)
        if (!(argv[i][0] == '-' && argv[i][1]))
            path = argv[i];
    if (!path) {
        fprintf(stderr, "myls: du: missing path\n");
        return EINVAL;
    }
    if (stat(path, &st))
        return fail("cannot access", path);
    total = du_tree(path, &err);
    printf("%llu\t%s\n", (total + 1023) / 1024, path);
    return err;
}

/* ---------------- realpath, df ---------------- */

/* realpath(), but a missing last part is appended to the resolved rest. */
static int resolve(const char *path, char *out)
{
    char tmp[PATH_MAX], *slash, *base;
    const char *parent;
    size_t n;

    if (realpath(path, out))
        return 0;
    if (errno != ENOENT || strlen(path) >= sizeof(tmp))
        return -1;
    strcpy(tmp, path);
    n = strlen(tmp);
    while (n > 1 && tmp[n - 1] == '/')
        tmp[--n] = 0;
    slash = strrchr(tmp, '/');
    if (!slash) {
        parent = ".";
        base = tmp;
    } else {
        base = slash + 1;
        if (slash == tmp) {
            parent = "/";
        } else {
            *slash = 0;
            parent = tmp;
        }
    }
    if (!*base || resolve(parent, out))
        return -1;
    if (!strcmp(base, "."))
        return 0;
    if (!strcmp(base, "..")) {
        slash = strrchr(out, '/');
        slash[slash == out] = 0;
        return 0;
    }
    n = strlen(out);
    if (n + strlen(base) + 2 > PATH_MAX) {
        errno = ENAMETOOLONG;
        return -1;
    }
    if (out[n - 1] != '/')
        strcat(out, "/");
    strcat(out, base);
    return 0;
}

static int cmd_realpath(int argc, char **argv, int from)
{
    char out[PATH_MAX];

    if (argc - from != 1) {
        fprintf(stderr, "myls: realpath: needs PATH\n");
        return EINVAL;
    }
    if (resolve(argv[from], out))
        return fail("cannot resolve", argv[from]);
    printf("%s\n", out);
    return 0;
}

static void df_line(const struct mntent *m)
{
    struct statvfs sv;
    unsigned long long kib = 0, used = 0, avail = 0;
    int pct = 0;

    if (statvfs(m->mnt_dir, &sv) == 0) {
        kib = (unsigned long long)sv.f_blocks * sv.f_frsize / 1024;
        used = sv.f_blocks - sv.f_bfree;
        avail = sv.f_bavail;
        if (used + avail)
            pct = (int)((used * 100 + used + avail - 1) / (used + avail));
    }
    printf("%s\t%llu\t%d\t%s\t%s\t%s\n", m->mnt_fsname, kib, pct, m->mnt_dir,
           m->mnt_opts, m->mnt_type);
}

static int cmd_df(int argc, char **argv, int from)
{
    const char *path = NULL;
    char real[PATH_MAX];
    struct mntent *m, best;
    char *bdev = NULL, *bdir = NULL, *bopts = NULL, *btype = NULL;
    size_t blen = 0;
    int i, all = 0;
    FILE *f;

    for (i = from; i < argc; i++) {
        if (!strcmp(argv[i], "-a"))
            all = 1;
        else
            path = argv[i];
    }
    if (!all && !path) {
        fprintf(stderr, "myls: df: needs -a or PATH\n");
        return EINVAL;
    }
    if (!all && resolve(path, real))
        return fail("cannot resolve", path);
    f = setmntent("/proc/mounts", "r");
    if (!f)
        return fail("cannot open", "/proc/mounts");
    printf("Filesystem\t1K-blocks\tUse%%\tMounted on\tOptions\tType\n");
    while ((m = getmntent(f))) {
        size_t n = strlen(m->mnt_dir);

        if (all) {
            df_line(m);
            continue;
        }
        /* the longest mount point holding the path; later mounts win ties */
        if (strncmp(real, m->mnt_dir, n) == 0
            && (real[n] == '/' || real[n] == 0 || (n == 1 && m->mnt_dir[0] == '/'))
            && n >= blen) {
            free(bdev);
            free(bdir);
            free(bopts);
            free(btype);
            bdev = strdup(m->mnt_fsname);
            bdir = strdup(m->mnt_dir);
            bopts = strdup(m->mnt_opts);
            btype = strdup(m->mnt_type);
            blen = n;
        }
    }
    endmntent(f);
    if (all)
        return 0;
    if (!bdir) {
        errno = ENOENT;
        return fail("no mount point for", path);
    }
    best.mnt_fsname = bdev;
    best.mnt_dir = bdir;
    best.mnt_opts = bopts;
    best.mnt_type = btype;
    df_line(&best);
    return 0;
}

/* ---------------- main ---------------- */

int main(int argc, char **argv)
{
    const char *c;
    int err;

    if (argc < 2)
        return 0;
    if (strcmp(argv[1], "-command"))
        err = cmd_list(argc, argv);
    else if (argc < 3)
        err = EINVAL;
    else if (!strcmp(c = argv[2], "mv"))
        err = cmd_mv(argc, argv, 3);
    else if (!strcmp(c, "cp"))
        err = cmd_cp(argc, argv, 3);
    else if (!strcmp(c, "mkfifo"))
        err = cmd_mkfifo(argc, argv, 3);
    else if (!strcmp(c, "os") || !strcmp(c, "is"))
        err = cmd_stream(argc, argv, 3, c[0] == 'o');
    else if (!strcmp(c, "du"))
        err = cmd_du(argc, argv, 3);
    else if (!strcmp(c, "realpath"))
        err = cmd_realpath(argc, argv, 3);
    else if (!strcmp(c, "df"))
        err = cmd_df(argc, argv, 3);
    else {
        fprintf(stderr, "myls: unknown command %s\n", c);
        err = EINVAL;
    }
    if (fflush(stdout) && !err)
        err = errno ? errno : EIO;
    return err > 255 ? 1 : err;
}
