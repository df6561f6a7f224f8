package com.taldevik.launcher.session

/** Display names of the Windows components, by id; an unknown id shows as itself. */
object WinComponentNames {
    private val NAMES = mapOf(
        "vcrun2005" to "Visual C++ 2005",
        "vcrun2008" to "Visual C++ 2008",
        "vcrun2010" to "Visual C++ 2010",
        "vcrun2012" to "Visual C++ 2012",
        "vcrun2013" to "Visual C++ 2013",
        "vcrun2015" to "Visual C++ 2015",
        "vcrun2019" to "Visual C++ 2015–2019",
        "vcrun2022" to "Visual C++ 2015–2022",
        "dotnet35" to ".NET Framework 3.5",
        "dotnet40" to ".NET Framework 4.0",
        "dotnet45" to ".NET Framework 4.5",
        "dotnet48" to ".NET Framework 4.8",
        "dotnetdesktop6" to ".NET Desktop Runtime 6",
        "dotnetdesktop8" to ".NET Desktop Runtime 8",
        "d3dx9" to "DirectX 9 (d3dx9)",
        "d3dx10" to "DirectX 10 (d3dx10)",
        "d3dx11_43" to "DirectX 11 (d3dx11)",
        "d3dcompiler_47" to "D3D Compiler 47",
        "xact" to "XACT audio",
        "xinput" to "XInput",
        "physx" to "PhysX",
        "directplay" to "DirectPlay",
        "quartz" to "DirectShow (quartz)",
        "wmp11" to "Windows Media Player 11",
        "openal" to "OpenAL",
    )

    fun of(id: String): String = NAMES[id] ?: id
}
