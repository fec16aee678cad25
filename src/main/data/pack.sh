#!/usr/bin/env bash
# 由 src/main/data 生成 src/main/resources：X.txt 用 datpack.py 打包为 X (如 hud.dat.txt -> hud.dat)，各 images.txt 所列为空白占位 PNG
# 用法: src/main/data/pack.sh [工具目录，默认 ../shared/tools]
set -eu
cd "$(dirname "$0")"
tools=${1:-../../../../shared/tools}
out=../resources
find . -name '*.txt' ! -name images.txt | while read -r f; do
  mkdir -p "$out/$(dirname "$f")"
  python3 "$tools/datpack.py" pack "$f" "$out/${f%.txt}"
done
find . -name images.txt -exec cat {} + | grep -v '^#' | while read -r p w h c; do
  mkdir -p "$out/$(dirname "$p")"
  python3 "$tools/blankpng.py" "$out/$p.png" "$w" "$h" "$c"
done
