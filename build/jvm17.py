# Marks the class files that a jar put into a directory as Java 17 (major version 61) where they name a later one.
# Usage: jvm17.py CLASSES_DIR JAR
import os
import sys
import zipfile

dest, jar = sys.argv[1:]
for name in zipfile.ZipFile(jar).namelist():
    path = os.path.join(dest, name)
    if name.endswith(".class") and os.path.isfile(path):
        with open(path, "r+b") as f:
            head = f.read(8)
            if head[:4] == b"\xca\xfe\xba\xbe" and int.from_bytes(head[6:8], "big") > 61:
                f.seek(6)
                f.write((61).to_bytes(2, "big"))
