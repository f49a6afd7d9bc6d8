#!/bin/bash
# Stand-in for the device's /system partition (not the real thing): runs the given command in a
# private mount namespace where a small tmpfs at /system holds bin/sh (the machine's shell) and is
# mounted read-only, as on a device. Remounts of /system then act on this tmpfs alone, never on the
# machine's own mounts. Needs root (unshare -m).
# usage: stubs/system-sandbox.sh command [args...]
if [ "$SM_SYSTEM_SANDBOX" != 1 ]; then
	exec unshare -m --propagation private env SM_SYSTEM_SANDBOX=1 "$0" "$@"
fi
mkdir -p /system
mount -t tmpfs -o size=16m systemsandbox /system
mkdir -p /system/bin /system/xbin
cp "$(readlink -f /bin/sh)" /system/bin/sh
mount -o remount,ro /system
exec "$@"
