#!/usr/bin/env bash
# Starts the example activity under Robolectric with CAMERA granted, and the OCR stand-in server.
#   bash example/run.sh [--image FILE] [BUTTON ...]
# Each BUTTON (a text or content description, such as "Gallery" or "Select from gallery") is
# pressed in turn; FILE answers each system picker request. After each step the screen's texts are
# printed and a screenshot is written to target/example/step-N.png.
set -euo pipefail
cd "$(dirname "$0")/.."
image=""
if [[ ${1:-} == --image ]]; then
  image=$(realpath "$2")
  shift 2
fi
buttons=$(IFS=,; echo "$*")
port=${OCR_PORT:-8765}
java stubs/OcrServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q -ntp -Pexample test -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dexample.buttons=$buttons" "-Dexample.image=$image" \
  "-Dexample.ocrUrl=http://127.0.0.1:$port/ocr/inference" "-Dexample.out=$PWD/target/example"
