#!/bin/bash
# The start: the stand-in backend and MainActivity under Robolectric; prints the screen's semantics tree and,
# on x86_64 (native graphics there only), saves target/start.png. Exits by itself.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=()
[ "$(uname -m)" = x86_64 ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "${graphics[@]}"
