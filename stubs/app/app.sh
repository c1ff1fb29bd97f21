#!/bin/sh
# Stand-in for an installed native program that the updater starts; it is not part of this
# project. It prints its arguments and appends them, as one line, to app-runs.txt in its folder.
cd "$(dirname "$0")"
echo "native $*"
echo "native $*" >> app-runs.txt
