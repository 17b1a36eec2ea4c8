#!/usr/bin/env bash
# Starts the example activity under Robolectric with CAMERA granted, and the OCR stand-in server
# (the custom endpoint and Gemini's; the "OCR: Gemini" button's key is GEMINI_API_KEY).
#   bash example/run.sh [--image FILE ...] [--camera FILE] [BUTTON ...]
# Each BUTTON (a text or content description, such as "Gallery" or "Select from gallery") is
# pressed in turn; the --image files (the option may repeat) answer each system picker request;
# --camera FILE is the picture that the stand-in back camera (stubs/camera) sees (without it there
# is no camera). After each step the screen's texts are printed and a screenshot of all the
# activity's windows is written to target/example/step-N.png.
set -euo pipefail
cd "$(dirname "$0")/.."
images=""
camera=""
while [[ ${1:-} == --image || ${1:-} == --camera ]]; do
  case $1 in
    --image) images=${images:+$images:}$(realpath "$2") ;;
    --camera) camera=$(realpath "$2") ;;
  esac
  shift 2
done
buttons=$(IFS=,; echo "$*")
port=${OCR_PORT:-8765}
java stubs/OcrServer.java "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q -ntp -Pexample test -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dexample.buttons=$buttons" "-Dexample.images=$images" "-Dexample.camera=$camera" \
  "-Dexample.ocrUrl=http://127.0.0.1:$port/ocr/inference" "-Dexample.geminiUrl=http://127.0.0.1:$port" \
  "-Dexample.geminiKey=${GEMINI_API_KEY:-}" "-Dexample.out=$PWD/target/example"
