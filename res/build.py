"""Writes src/main/resources from the builders beside this file: python3 res/build.py.
Each builder module has build() returning {resource name: bytes}."""
import importlib
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

if __name__ == '__main__':
    sys.path.insert(0, HERE)
    os.makedirs(OUT, exist_ok=True)
    names = {}
    for f in sorted(os.listdir(HERE)):
        if f.endswith('.py') and f not in ('build.py', 'common.py') and not f.startswith('_'):
            for name, data in importlib.import_module(f[:-3]).build().items():
                assert name not in names, '%s built by %s and %s' % (name, names[name], f)
                names[name] = f
                with open(os.path.join(OUT, name), 'wb') as out:
                    out.write(data)
    print('%d resources' % len(names))
