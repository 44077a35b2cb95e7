#!/usr/bin/env python3
"""Builds the app's assets folder from the text kept in the repository.

Usage: python3 src/main/assets-src/build_assets.py OUT_DIR
Copies src/main/assets as it is into OUT_DIR.
"""
import os, shutil, sys

HERE = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.dirname(HERE)


def main(out):
    if os.path.isdir(out):
        shutil.rmtree(out)
    plain = os.path.join(MAIN, 'assets')
    if os.path.isdir(plain):
        shutil.copytree(plain, out)
    else:
        os.makedirs(out)


if __name__ == '__main__':
    main(sys.argv[1])
